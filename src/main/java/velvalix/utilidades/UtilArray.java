/*
 * Concatenates two arrays of the same type into a new one: every overload allocates the summed
 * length, copies the first array from index 0, then the second right after it. Inputs are only
 * read, never changed.
 */
package velvalix.utilidades;

import java.net.URL;

public class UtilArray {




	/**
	 * A null argument throws NullPointerException when its length is read; two empty arrays give
	 * an empty array.
	 */
	public static Object[] addAll(Object[] array1, Object[] array2) {
		int longitudFinal=array1.length+array2.length;
		Object[] arrayResultado=new Object[longitudFinal];
		
		for (int i = 0; i < array1.length; i++) {
			arrayResultado[i]=array1[i];
		}
		
		for (int j = 0; j < array2.length; j++) {
			// Offset by array1.length: with lengths 2 and 3, array2[0] lands at index 2 and
			// array2[2] at index 4.
			arrayResultado[array1.length+j]=array2[j];
		}

		return arrayResultado;


	}
	
	
	public static String[] addAll(String[] array1, String[] array2) {
		int longitudFinal=array1.length+array2.length;
		String[] arrayResultado=new String[longitudFinal];
		
		for (int i = 0; i < array1.length; i++) {
			arrayResultado[i]=array1[i];
		}
		for (int j = 0; j < array2.length; j++) {
			arrayResultado[array1.length+j]=array2[j];
		}

		return arrayResultado;
	}


	public static URL[] addAll(URL[] array1, URL[] array2) {
		int longitudFinal=array1.length+array2.length;
		final URL[] arrayResultado=new URL[longitudFinal];
		
		for (int i = 0; i < array1.length; i++) {
			arrayResultado[i]=array1[i];
		}
		
		for (int j = 0; j < array2.length; j++) {
			arrayResultado[array1.length+j]=array2[j];
		}

		return arrayResultado;
	}
	
	
	public static byte[] addAll(byte[] array1, byte[] array2) {
		int longitudFinal=array1.length+array2.length;
		byte[] arrayResultado=new byte[longitudFinal];
		
		for (int i = 0; i < array1.length; i++) {
			arrayResultado[i]=array1[i];
		}
		for (int j = 0; j < array2.length; j++) {
			arrayResultado[array1.length+j]=array2[j];
		}

		return arrayResultado;
	}



}
