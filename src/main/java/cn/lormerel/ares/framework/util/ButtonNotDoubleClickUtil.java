/*
 * Reports whether a call comes within 500 ms of the previous call. Every call updates the shared
 * timestamp. initLastClickTime resets it to 0, so the next call returns false.
 */
package cn.lormerel.ares.framework.util;

public class ButtonNotDoubleClickUtil {

	private static final int SPACE_TIME = 500;  
	private static long lastClickTime;  

	public static void initLastClickTime()
	{
		lastClickTime = 0;
	}

	public synchronized static boolean isDoubleClick() {  
		long currentTime = System.currentTimeMillis();  
		boolean isClick2;  
		if ( currentTime - lastClickTime > SPACE_TIME) {  
			isClick2 = false;  
		}else {  
			isClick2 = true;  
		}  
		lastClickTime = currentTime;  
		return isClick2;  
	}  
}
