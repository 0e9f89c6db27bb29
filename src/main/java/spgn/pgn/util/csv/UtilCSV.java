package spgn.pgn.util.csv;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base de los ficheros CSV que se validan: guarda las lineas no vacias del contenido, la primera
 * es la cabecera. lineas queda a null si no hay contenido o no se puede leer el fichero.
 */
public abstract class UtilCSV {

	protected String[] lineas;
	protected List<String> errores = new ArrayList<>();
	protected boolean erroneo;
	protected boolean verificado;

	public UtilCSV(String contenido) {
		if (contenido == null) {
			return;
		}
		// quita la marca BOM de UTF-8 y las lineas en blanco
		String[] temp = Arrays.stream(contenido.replace("\uFEFF", "").split("\r?\n"))
				.filter(l -> !l.isBlank()).toArray(String[]::new);
		if (temp.length > 0) {
			lineas = temp;
		}
	}

	public UtilCSV(File fi) {
		this(leeArchivo(fi));
	}

	private static String leeArchivo(File fi) {
		try {
			return Files.readString(fi.toPath(), StandardCharsets.UTF_8);
		} catch (IOException | NullPointerException e) {
			return null;
		}
	}

	public abstract boolean valida();

	public List<String> getErrores() {
		return errores;
	}

	public boolean isErroneo() {
		return erroneo;
	}

}
