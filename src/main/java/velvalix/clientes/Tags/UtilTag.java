package velvalix.clientes.Tags;

/**
 * Nombres de los tipos de dato de las tags. El indice de cada nombre es el codigo del tipo en el
 * SCADA, en el orden de TagCSV.mensajeError[2].
 */
public final class UtilTag {

	static final String[] tiposDato = { "bool", "byte", "word", "dword", "lword", "sint", "uint", "udint", "ulint",
			"int", "dint", "lint", "real", "dreal", "string", "bloque", "uintBCD", "udintBCD" };

	public static String getNombreTipoDato(int codigo) {
		if (codigo < 0 || codigo >= tiposDato.length) {
			return "";
		}
		return tiposDato[codigo];
	}

	/**
	 * Codigo numerico tal como llega en el listado de tags; un texto no numerico se devuelve igual
	 */
	public static String getNombreTipoDato(String codigo) {
		if (codigo == null) {
			return "";
		}
		try {
			return getNombreTipoDato(Integer.parseInt(codigo.trim()));
		} catch (NumberFormatException e) {
			return codigo;
		}
	}

}
