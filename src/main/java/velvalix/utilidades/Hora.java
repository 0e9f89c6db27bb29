package velvalix.utilidades;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Hora {

	final static String[] diasSemanaCookie = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fry", "Sat" };
	
	static public String ahora() {
		
		LocalDateTime ahoraMismo= LocalDateTime.now();
		DateTimeFormatter formatter= DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
		return ahoraMismo.format(formatter);
	}

	static public String ahoraArchivos() {
		
		LocalDateTime ahoraMismo= LocalDateTime.now();
		DateTimeFormatter formatter= DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
		String resultado=ahoraMismo.format(formatter);
		// Dropping the dashes gives 14 digits, yyyyMMddHHmmss, which sort in time order.
		return resultado.replace("-", "");
	}

	static public String ahoraArchivos(String separador) {
		
		LocalDateTime ahoraMismo= LocalDateTime.now();
		DateTimeFormatter formatter= DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
		String resultado=ahoraMismo.format(formatter);
		// Every dash, date and time alike, becomes the separator; an empty separator gives the
		// same result as ahoraArchivos().
		return resultado.replace("-", separador);
	}

	/**
	 *  Devuelve una cadena con la fecha del arrhivo con un formato especial :
	 * @param sepFecha separador de la fecha
	 * @param sepHora separador de la hora
	 * @return : yyyy-MM-dd-HH-mm-ss 
	 */
	static public String ahoraArchivos(String sepFecha, String sepHora) {
		
		// yyyy-MM-dd-HH-mm-ss
		LocalDateTime ahoraMismo= LocalDateTime.now();
		// %% marks the date separators so they can be replaced apart from the time dashes; % is
		// not a pattern letter, so it passes through as text.
		DateTimeFormatter formatter= DateTimeFormatter.ofPattern("yyyy%%MM%%dd%%HH-mm-ss");
		String resultado=ahoraMismo.format(formatter);
		return resultado.replace("-", sepHora).replace("%%", sepFecha);
	}

	static public String ahoraSesiones() {
		
		LocalDateTime ahoraMismo= LocalDateTime.now();
		DateTimeFormatter formatter= DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss-SS");
		String resultado=ahoraMismo.format(formatter);
		// SS is hundredths of a second, giving 16 digits with no separators.
		return resultado.replace("-", "");
	}
	
	
	/**
	 * Devuelve la fecha actual con formato dd-MM-yyyy HH:mm:ss
	 */
	public static String ahoraSegundos() {
		
		LocalDateTime ahoraMismo= LocalDateTime.now();
		DateTimeFormatter formatter= DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
		
		return ahoraMismo.format(formatter);	
	}
	
	
	/**
	 * Devuelve el valor de l hora que caducara una cookie basado
	 * en las horas minutos y segundos que le demos 
	 * 
	 * @return String con la hora mas el valor en H m s de ahora
	 */
	public static String horaExpiraCookie(int horasT, int minutosT, int segundosT) {
		// Offsets may be negative or exceed their unit; Calendar carries them over, so (0, 90, 0)
		// adds an hour and a half. Output uses US English names in GMT, the form of a cookie
		// Expires attribute.
		Calendar calendar = Calendar.getInstance();
	    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
	    
	    calendar.add(Calendar.HOUR, horasT);
	    calendar.add(Calendar.MINUTE, minutosT);
	    calendar.add(Calendar.SECOND, segundosT);
	    
	    
	    return dateFormat.format(calendar.getTime());	 
	    
	    
	}


	/**
	 * Devuelve la fecha dada en formato tiempo  
	 * @param fecha long a convertir en formato fecha
	 */
	public static String formateaFecha(long fecha) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// The long is read as epoch milliseconds and shown in the default time zone.
		return sdf.format(fecha);
	}
	
	
	/**
	 * Devuelve la fecha dada en formato tiempo  
	 * @param fecha long a convertir en formato fecha
	 */
	public static String formateaFechaTimeStamp(long fecha) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(fecha);
	}
	
	
	public static Timestamp ahoraTimeStamp() {
		GregorianCalendar calendario=new GregorianCalendar();
		// A new calendar holds the current instant, so this is now in milliseconds.
		Timestamp resultado=new Timestamp(calendario.getTimeInMillis());
		return resultado;
	}
	
	
}
