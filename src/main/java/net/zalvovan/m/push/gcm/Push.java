package net.zalvovan.m.push.gcm;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;

import net.zalvovan.m.gmc2.SettingConfig;
import net.zalvovan.m.push.gcm.impl.PushImpl;
import net.zalvovan.m.push.gcm.impl.SharedPreferencesStorage;
import net.zalvovan.m.push.listener.GetRegistedDataListener;
import net.zalvovan.m.push.listener.InitializeListener;
import net.zalvovan.m.push.listener.SendPushListener;
import net.zalvovan.m.push.listener.UpdatePushListener;

/**
 * Static facade over the PushImpl singleton. Every call delegates to it.
 */
public class Push {
    /**
     * Push Version
     */
    public static final String VERSION = "2.2.1";
    /**
     * Push Revision
     */
    public static final String REVISION = "r4";

    /**
     * Push Version과 Revision을 합한 버전을 가져온다.
     * 예)"1.0.0_r0"
     *
     * @return 버전
     */
    public static String getVersion() {
        // For example, "2.2.1" and "r4" give "2.2.1_r4".
        StringBuffer version = new StringBuffer();
        version.append(VERSION);
        version.append("_");
        version.append(REVISION);
        return version.toString();
    }

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private Push() {
    }

    /**
     * Push를 초기화한다.
     *
     * @param context Android Application Context
     * @param listener 완료후 수행할 이벤트
     * @see InitializeListener
     */
    public static void initailize(Context context, InitializeListener listener) {
        PushImpl impl = PushImpl.getInstance();
        impl.initialize(context, listener);
    }

    /**
     * Push를 초기화한다.
     *
     * @param context
     *            Android Application Context
     * @param sc
     *            서버 스트이 접속값
     * @param cn
     *            디바이스 정보 식별자
     * @param isLog
     *            Push Log 송신 유뮤
     * @param listener
     *            완료후 수행할 이벤트
     * @see InitializeListener
     * @deprecated 더이상 sc, cn이 필요없는 API이므로 해당 버전은 deprecated처리합니다.
     */
    @Deprecated
    public static void initailize(Context context, SettingConfig sc, String cn,
            boolean isLog, InitializeListener listener) {
        // sc, cn and isLog are ignored.
        initailize(context, listener);
    }

    public static void destroy(Context context) {
        PushImpl impl = PushImpl.getInstance();
        impl.destroy(context);
    }

    /**
     * Push 수신자 정보를 updatePushInfo()함수 호출한다.
     *
     * @param context
     *            Android Application Context
     * @param retryList
     *            실패했을 때 resend 용
     * @param registerId
     *            DeviceID
     */
    @Deprecated
    public static void register(Context context, List<String> retryList, String registerId) {
        boolean isPushAllow = true;
        PushImpl impl = PushImpl.getInstance();

        if (null != context) {
            SharedPreferencesStorage sp = new SharedPreferencesStorage(context);
            int flag = sp.loadPushAllowFlag();
            // A stored flag of 1 means not allowed, and any other value means allowed. With a null
            // context the result stays true. registerId is unused.
            isPushAllow = (1 == flag ? false : true);
        }
        impl.updatePushInfo(context, retryList, null, isPushAllow, null);
    }

    /**
     * Push 수신자 정보를 deletePushInfo()함수 호출한다.
     *
     * @param context
     *            Android Application Context
     * @param retryList
     *            실패했을 때 resend 용
     * @deprecated 더이상 retryList가 필요없는 API이므로 해당 버전은 deprecated처리합니다.
     */
    @Deprecated
    public static void unregister(Context context, List<String> retryList) {
        PushImpl impl = PushImpl.getInstance();
        // retryList is ignored. The null listener means no result is reported back.
        impl.deletePushInfo(context, null);
    }

    /**
     * Push 수신자 정보를 updatePushInfo()함수를 호출하여 업데이트를 한다.
     *
     * @param context
     *            Android Application Context
     * @param retryList
     *            retry할 수 신자 ID 목록
     * @param userKey
     *            ZalvovanS.M1 UserKey
     * @param pushAllowFlag
     *            push 허용 유무 설정값, 기존방식과 설정값이 반대임 0:동의, 1:미동의
     * @param registerId
     *            DeviceID
     * @param listener
     *            UpdatePushListener
     * @see UpdatePushListener
     */
    @Deprecated
    public static void update(Context context, List<String> retryList, String userKey,
            Integer pushAllowFlag, String registerId, UpdatePushListener listener) {
        boolean isPushAllow = true;
        int flag;

        // A null flag falls back to the stored value, or to true if context is also null. 1 means
        // false, 0 means true, and any other value is logged and treated as true. registerId is
        // unused.
        if (null == pushAllowFlag) {
            if (null != context) {
                SharedPreferencesStorage sp = new SharedPreferencesStorage(context);
                flag = sp.loadPushAllowFlag();
                isPushAllow = (1 == flag ? false : true);
            }
        } else if (1 == pushAllowFlag) {
            isPushAllow = false;
        }
        else if (0 == pushAllowFlag) {
            isPushAllow = true;
        }
        else {
            Log.e("ZalvovanS.Push", "pushAllowFlag is error : " + pushAllowFlag + " set default : true");
        }

        PushImpl impl = PushImpl.getInstance();
        impl.updatePushInfo(context, retryList, userKey, isPushAllow, listener);
    }

    /**
     * Push 수신자 정보를 updatePushInfo()함수를 호출하여 업데이트를 한다.
     *
     * @param context
     *            Android Application Context
     * @param userKey
     *            ZalvovanS.M1 UserKey
     * @param pushAllowFlag
     *            push 허용 유무 설정값, 기존방식과 설정값이 반대임 0:동의, 1:미동의
     * @param registerId
     *            DeviceID
     * @param listener
     *            UpdatePushListener
     * @see UpdatePushListener
     * @deprecated 더이상 retryList가 필요없는 API이므로 해당 버전은 deprecated처리합니다.
     */
    @Deprecated
    public static void update(Context context, String userKey, Integer pushAllowFlag,
            String registerId, UpdatePushListener listener) {
        boolean isPushAllow = true;

        // Unlike the overload with retryList, a null flag here does not read the stored value; it
        // means allowed.
        if (null == pushAllowFlag) {
            Log.e("ZalvovanS.Push", "pushAllowFlag is null. set default : true");
        } else if (1 == pushAllowFlag) {
            isPushAllow = false;
        }
        else if (0 == pushAllowFlag) {
            isPushAllow = true;
        }
        else {
            Log.e("ZalvovanS.Push", "pushAllowFlag is error : " + pushAllowFlag + " set default : true");
        }

        PushImpl impl = PushImpl.getInstance();
        // This overload always passes a null retryList.
        impl.updatePushInfo(context, null, userKey, isPushAllow, listener);
    }

    /**
     * Push 수신자 정보를 updatePushInfo()함수를 호출하여 업데이트를 한다.
     *
     * @param context
     *            Android Application Context
     * @param retryList
     *            retry할 수 신자 ID 목록
     * @param userKey
     *            ZalvovanS.M1 UserKey
     * @param pushAllowFlag
     *            push 허용 유무 설정값, null이면 저장된 설정값을 사용
     * @param listener
     *            UpdatePushListener
     * @see UpdatePushListener
     */
    public static void update(Context context, List<String> retryList,
            String userKey, Boolean pushAllowFlag, UpdatePushListener listener) {
        boolean isPushAllow = true;

        // A null flag falls back to the stored value, where 1 means not allowed. With a null
        // context as well, it stays true. The null check also keeps the unboxing below from
        // failing.
        if (null == pushAllowFlag) {
            if (null != context) {
                SharedPreferencesStorage sp = new SharedPreferencesStorage(context);
                int flag = sp.loadPushAllowFlag();
                isPushAllow = (1 == flag ? false : true);
            }
        } else{
            isPushAllow = pushAllowFlag;
        }
        
        PushImpl impl = PushImpl.getInstance();
        impl.updatePushInfo(context, retryList, userKey, isPushAllow, listener);
    }

    /**
     * 로컬에 저장되어 있는 Push 등록정보를 조회한다.
     *
     * @param context
     *            Android Application Context
     * @param listener
     *            Push 등록 조회 결과를 전달하는 리스너
     * @see GetRegistedDataListener
     */
    public static void getRegistedData(Context context, GetRegistedDataListener listener) {
        PushImpl impl = PushImpl.getInstance();
        impl.getPushInfo(context, listener);
    }

    /**
     * Push 서버에 Push 전송 요청을 한다.
     *
     * @param context
     *            Android Application Context
     * @param params
     *            서버에 push발송시 전달할 문자열 파라미터
     * @param listener
     *            Push 서버 발송 요청 결과를 전달하는 리스너
     * @see SendPushListener
     * @deprecated 더이상 retryList가 필요없는 API이므로 해당 버전는 deprecated처리합니다.
     */
    @Deprecated
    public static void sendPush(Context context, Map<String, Object> params, SendPushListener listener) {
        PushImpl impl = PushImpl.getInstance();
        // This overload always passes a null retryList.
        impl.sendPush(context, null, params, listener);
    }

    /**
     * Push 서버에 Push 전송 요청을 한다.
     *
     * @param context
     *            Android Application Context
     * @param retryList
     *            Push발송 재요청용 id 목록
     * @param params
     *            서버에 push발송시 전달할 문자열 파라미터
     * @param listener
     *            Push 서버 발송 요청 결과를 전달하는 리스너
     * @see SendPushListener
     */
    public static void sendPush(Context context, List<String> retryList, Map<String, Object> params, SendPushListener listener) {
        PushImpl impl = PushImpl.getInstance();
        impl.sendPush(context, retryList, params, listener);
    }
}
