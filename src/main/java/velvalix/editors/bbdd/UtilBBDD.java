/*
 * Maps a field key to the regular expression that validates it. The table is rebuilt on every
 * lookup, and an unknown key returns null.
 */
package velvalix.editors.bbdd;

import java.util.Properties;

public class UtilBBDD {

	public final static String nombre = "nombre";
	public final static String desc = "descripcion"; 

	public static String getPatron(String campo) {
		
		Properties patrones = getPatrones();
		return (String) patrones.get(campo);

	}
	
	private static Properties getPatrones() {
	
		Properties patrones = new Properties();
		
		// Accepts one or more uppercase letters, then any letters, then optional digits: "Tag1"
		// matches, but "tag1" and "1Tag" do not.
		patrones.put(nombre, "^[A-Z]+[A-Za-z]*[0-9]*+$");
		patrones.put(desc, "^(?!.*(::|%%))[^&<>]*$"); // no permite &<> ni :: ni %%

	
		return patrones;
	
	}
	
}
