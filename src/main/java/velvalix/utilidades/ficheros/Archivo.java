package velvalix.utilidades.ficheros;

import java.io.File;

import org.eclipse.core.runtime.Plugin;

public class Archivo {

	/**
	 * File names under the plugin state location; each getter appends one with the platform
	 * separator.
	 */
	static final String ajustesConexion="ajustesConexion";
	static final String ajustesPublicar="ajustesPublicar";

	
	
	/**
	 * Ofrece el ruta al fichero de ajustes de las conexiones
	 * 
	 * @return la ruta a ajustesConexion en la carpeta de estado del plugin
	 */
	public static String getAjustesConexion() {
		String resultado="";
		
		Plugin p=new Plugin() {};
		
		if  (p!=null) {
			resultado=p.getStateLocation().toOSString()+File.separator+ajustesConexion;
		}
		
		
		return resultado;
	}
	

	/**
	 * Ofrece el ruta al fichero de ajustes de publicacion
	 * 
	 * @return la ruta a ajustesPublicar en la carpeta de estado del plugin
	 */
	public static String getAjustesPublicar() {
		String resultado="";
		
		Plugin p=new Plugin() {};
		
		if  (p!=null) {
			resultado=p.getStateLocation().toOSString()+File.separator+ajustesPublicar;
		}
		
		
		return resultado;
	}
	
	
	
	
}
