/*
 * Static helpers that join array items into one space-led string, or name the calling method.
 */
package velvalix.util;

public class UtilPrint {


	public static String imprimeArray(byte[] restos) {

		String mensaje="";
		for (int i = 0; i < restos.length; i++) {
			mensaje+=" "+String.format("%02X", restos[i]);
		}
		
		return mensaje;
	}
	
	public static String imprimeArray(String[] restos) {

		String mensaje="";
		for (int i = 0; i < restos.length; i++) {
			mensaje+=" "+restos[i];
		}
		
		return mensaje;
	}
	
	
	public static String getMetodo() {

		// Index 2 skips getStackTrace and this method, giving its caller.
		return Thread.currentThread().getStackTrace()[2].getMethodName();
	}

	
}
