package net.zalvovan.m.customersupport;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

import net.zalvovan.m.customersupport.impl.CustomerSupportImpl;
import net.zalvovan.m.platform.api.listener.CustomerSupportListener;

/**
 * 고객센터 API.
 */
public class CustomerSupport {

	public static final String TAG = "Zalvovan_CustomerSupport";

	public static final String VERSION = "1.1.2";
	public static final String REVISION = "r3";
	
	/**
	 * Server zone names accepted by the customer support calls.
	 */
	public class Zone
	{
		/** 개발서버 */
		public static final String Dev = "dev";
		/** 알파서버 */
		public static final String Alpha = "alpha";
		/** 리얼서버 */
		public static final String Real = "real";
	}
	
	/**
	 * Market identifiers passed in request parameters.
	 */
	public class Market
	{
		/** 넷마블스토어 */
		public static final String NStore = "nStore";
		/** 구글플레이 */
		public static final String GooglePlay = "googlePlay";
		/** 티스토어 */
		public static final String TStore = "tStore";
		/** 올레 */
		public static final String Olleh = "olleh";
	}
	
	/**
	 * Channel codes are strings, "0" for ZalvovanS and "1" for Kakao, not ints.
	 */
	public class Channel
	{
		/** 넷마블S */
		public static final String ZalvovanS = "0";
		/** 카카오톡 */
		public static final String Kakao = "1";
	}
	
	/**
	 * Consultation type codes sent to the server as opaque strings.
	 */
	public class ConsultType
	{
		/** 상담유형 : 모바일 */
		public static final String Mobile = "SDTY0003";
		/** 상담유형 : 넷마블채팅 */
		public static final String EveryZalvovan_Chat = "SDTY0007";
		/** 상담유형 : 넷마블이메일 */
		public static final String EveryZalvovan_Email = "SDTY0006";
	}

	/**
	 * Static API only; instances are not meant to be created.
	 */
	private CustomerSupport() { }

	/**
	 * 현재 버전을 얻는다.
	 * 
	 * @return 현재 버전 정보
	 */
	public static String getVersion() {
		// Joins version and revision, e.g. "1.1.2" and "r3" give "1.1.2_r3".
		StringBuffer sb = new StringBuffer();
		sb.append(VERSION);
		sb.append("_");
		sb.append(REVISION);
		return sb.toString();
	}
	
	/**
	 * 1:1 상담하기 뷰를 표시한다.
	 * 
	 * @param activity 현재 스레드의 액티비티
	 * @param params 1:1 상담하기 요청에 대한 데이터 정보
	 * @param listener 1:1 상담하기에 대한 콜백
	 */
	public static void showConsult(Activity activity, Map<String,Object> params, CustomerSupportListener listener) {
		CustomerSupportImpl impl = CustomerSupportImpl.getInstance();
		impl.showConsult(activity, params, listener);
	}
	
	/**
	 * 이달의 리뷰이벤트 목록을 표시한다.
	 * 
	 * @param activity 현재 스레드의 액티비티
	 * @param params 이달의 리뷰이벤트 목록에 대한 데이터 정보
	 * @param listener 이달의 리뷰이벤트 목록의 콜백
	 */
	public static void showReview(Activity activity, Map<String,Object> params, CustomerSupportListener listener) {
		CustomerSupportImpl impl = CustomerSupportImpl.getInstance();
		impl.showReview(activity, params, listener);
	}
	
	/**
	 * startActivityForResult에 대한 결과 값을 처리한다.
	 * 
	 * @param requestCode startActivityForResult에 대한 요청코드
	 * @param resultCode startActivityForResult에 대한 결과 코드
	 * @param data startActivityForResult에 대한 전달받은 데이터 
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Must be forwarded from the host activity's onActivityResult so results of views opened
		// by this API are handled.
		CustomerSupportImpl impl = CustomerSupportImpl.getInstance();
		impl.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 종료 처리를 한다.
	 * 
	 */
	public static void onDestroy() {
		CustomerSupportImpl impl = CustomerSupportImpl.getInstance();
		impl.onDestroy();
	}
}
