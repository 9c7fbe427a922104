package net.zalvovan.m.billing.raven.refer;

/**
 * Result codes. OK is 0, and every error shares 0x0001 in the upper 16 bits, with the lower 16
 * bits grouping the cause. For example, 0x00011xxx are client-side errors such as timeout or
 * cancel, and 0x00016xxx are market errors.
 */
public interface Result {
	public static final int OK = 0;
	
	public static final int UNKNOWN = 0x00010001;   //1기타 오류(나머지)
	public static final int INVALID_STATE = 0x00010003;  //3잘못 된 상태 값(이후 응답 값과 관련)
	
	public static final int SERVICE = 0x00010002;   //2서비스오류(마켓)(timeout포함) 
	public static final int MAINTENANCE = 0x00012001;   //잠시 서비스를 사용할 수 없음.(설명 추가)
	
	public static final int TIMEOUT = 0x00011001;   //타임아웃오류(클라이언트)
	public static final int EXCEPTION_OCCURE = 0x00011002;   //예외발생.(마켓 API예외 발생 포함)
	public static final int USER_CANCELED = 0x00011003;		 //사용자 취소.
	
	public static final int NOT_SUPPORTED = 0x00014001; //서비스 지원 하지 않음(샌드박스)
	
	public static final int INVALID_TOKEN = 0x00013001; // 구매 토큰의 값이 유효하지 않음(google)
	public static final int PERMISSION = 0x00013002; // 파트너 비밀번호. 권한 없음. 유효하지 않은 파라메터(Tstore)
	
	public static final int INVALID_PARAM = 0x00015001; //	구매 파라메터 정보 유효하지 않음(이전에 사용된 트랜젝션Id, 파라메터 정보 유효하지 않음)
	public static final int MARKET_ERROR = 0x00016001; //	마켓 오류(APP존재하지 않음, 개발자 정보와 AID등록 불일치, 마켓 오류-SystemError,라이선스 오류-결제오류등)
	public static final int PURCHASE_CANCELD = 0x00016002; //마켓에서 오류 리턴 또는 구매 취소 리턴이 이후 실패
	
	/**
	 * Implementations decide success from getResponse, where OK means 0.
	 */
	public boolean isSuccess();
	public int getResponse();
	public String getMessage();
}
