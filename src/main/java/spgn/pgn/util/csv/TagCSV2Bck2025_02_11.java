package spgn.pgn.util.csv;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagCSV2Bck2025_02_11  extends UtilCSV {

    /**
     * Column indexes into each parallel array; verificaProhibidos also uses DIRECTORIO directly to
     * read the directory cell.
     */
    public static final int NOMBRE = 0;
    public static final int DIRECTORIO = 1;
    public static final int TIPO = 2;
    public static final int DESCRIPCION = 3;
    public static final int HABILITAR_ESCRITURA = 4;
    public static final int HABILITAR_EVENTO = 5;
    public static final int DISPOSITIVO = 6;
    public static final int MEMORIA = 7;
    public static final int POSICION = 8;
    public static final int NUMEROBIT = 9;
    public static final int TAG_INDIRECTA = 10;
    public static final int LONGITUD = 11;
    public static final int X1 = 12;
    public static final int Y1 = 13;
    public static final int X2 = 14;
    public static final int Y2 = 15;
    public static final int HABILITA_REGISTRO = 16;
    public static final int REGISTRO_FRECUENCIA = 17;
    public static final int REGISTRO_UNIDADES = 18;

    /**
     * Names searched by getPosParametro, ignoring case. Several differ from the header names, for
     * example "tag_indirecta" here against "tagIndirecta" in nombresCbc, so
     * getPosParametro("tagIndirecta") returns -1.
     */
    private static String[] nombresNodos = {"nombre",
        "directorio",
        "tipo",
        "descripcion",
        "HabilitarEscritura",
        "HabilitarEvento",
        "dispositivo",
        "memoria",
        "posicion",
        "numero_bit",
        "tag_indirecta",
        "longitud",
        "x1",
        "y1",
        "x2",
        "y2",
        "HabilitarRegistro",
        "RegistroFrecuencia",
        "RegistroUnidades"
    };

    /**
     * Header names in their required order. getLineaCabeceras joins them, and verificaCabecera
     * compares the first line against them. Their count of 19 is also the most cells a data row
     * may have.
     */
    private static String[] nombresCbc = {
        "nombre",
        "directorio",
        "tipo",
        "descripcion",
        "habilitarEscritura",
        "habilitarEvento",
        "dispositivo",
        "memoria",
        "posicion",
        "numeroBit",
        "tagIndirecta",
        "longitud",
        "x1",
        "y1",
        "x2",
        "y2",
        "habilitarRegistro",
        "registroFrecuencia",
        "registroUnidades"
    };


    public static String[] mensajeError = {
        "Alfanumerico  la primera en mayusculas (A-Z) prohibidos (espacios, nulo)",//tag principal
        "alfanumerico en minusculas (a-z) y puede terminar en numero (si se desea)  prohibidos(nulo ,'sistema','bbdd','dispositivos')",//directorio
        " bool, byte, word, dword, lword, sint, uint, udint, ulint, int, dint, lint, real, dreal, string, bloque, uintBCD, udintBCD  ",//tipo de variable
        "Alfanumerico a-z A-Z 0-9",//descripcion
        "(si o no) puede ser en MAYuSCULA o minuscula, por defecto (no)   ",//permiso escritura
        "(si o no) puede ser en MAYuSCULA o minuscula, por defecto (no)   ",//habilitar evento
        "Alfanumerico a-z A-Z 0-9, por defecto (local), si el dispositivo no existe se situa la tag en el dispositivo local  ",//dispositivo
        "Alfanumerico a-z A-Z 0-9 ",//memoria
        "Numerico entero, por defecto (0)",//posicion
        "Numerico entero, por defecto (0)",//numero_bit
        "El formato es directorio/nombreTag ",//tag_indirecta
        "Numerico entero, en caso de tipo string no puede ser 0",//longitud
        " numerico real(los decimales se separan por puntos), por defecto(1.0) ",//x1
        " numerico real(los decimales se separan por puntos), por defecto(1.0) ",//y1
        " numerico real(los decimales se separan por puntos), por defecto(1.0) ",//x2
        " numerico real(los decimales se separan por puntos), por defecto(1.0) ",//y2
        "(si o no) puede ser en MAYUSCULA o minuscula, por defecto (no)",//habilitar registro
        "numerico Entero, por defecto (1), no puede empezar por 0",//registro frecuencia
        "s(segundos),m(minutos),h(horas), por defecto (s), puede escribirse tanto en mayusculas como en minusculas"//registro unidades
    };

    /**
     * Used in place of an empty cell. "$" fails the nombre, directorio and tipo patterns, which
     * makes those three columns mandatory in effect; an empty numero_bit becomes "0" and an empty
     * registroUnidades becomes "s", and both are accepted.
     */
    final static String[] valoresDefecto = {"$",
        "$",
        "$",
        "",
        "no",
        "no",
        "local",
        "memoria",
        "0",
        "0",
        "",
        "1",
        "1",
        "1",
        "1",
        "1",
        "no",
        "1",
        "s"
    };
    
    

    /**
     * Regular expressions by column, applied by isColOK. Traces: tipo accepts "ulint" or
     * "UINTBCD", since case is ignored, but not "float"; descripcion accepts letters, digits and
     * spaces and also its empty default; tag_indirecta "planta/Temp" passes, and "" passes through
     * the trailing *; x1 accepts "1", "-0.5" and "2." but not ".5"; registroFrecuencia accepts "5"
     * or "60" but not "0".
     */
    public final static String[] patrones = {"^[A-Z]+[A-Za-z]*[0-9]*+$",
        "(^([a-z]++[0-9]*+[/]*+)++)$", //solo minusculas, numeros y '/'
        "(^\\bbool\\b$)|(^\\bbyte\\b$)|(^\\bword\\b$)|(^\\bdword\\b$)|"
        + "(^\\blword\\b$)|(^\\bsint\\b$)|(^\\buint\\b$)|(^\\budint\\b$)|"
        + "(^\\bint\\b$)|(^\\bdint\\b$)|(^\\blint\\b$)|(^\\breal\\b$)|"
        + "(^\\bdreal\\b$)|(^\\bstring\\b$)|(^\\bulint\\b$)|(^\\bbloque\\b$)|(^\\buintBCD\\b$)|(^\\budintBCD\\b$)",
        "^[A-Za-z0-9 ]*$",//descripcion solo a-zA-Z0-9 espacio
        "(^\\bsi\\b$)|(^\\bno\\b$)|(^\\btrue\\b$)|(^\\bfalse\\b$)",
        "(^\\bsi\\b$)|(^\\bno\\b$)|(^\\btrue\\b$)|(^\\bfalse\\b$)",
        "^[A-Za-z0-9]+$",//nombre dispositivo  solo a-zA-Z0-9
        "^[A-Za-z0-9]+$",//memoria  solo a-zA-Z0-9
        "^\\d+$",//solo numeros enteros
        "^\\d+$",
        "^([a-z]+[0-9]*/{1}[A-Z]+[A-Za-z]*[0-9]*)*$",// tag indirecta directorio/nombreTag
        "^[1-9]{1}[0-9]*$",
        "^-*[0-9]+\\.?[0-9]*$",//solo reales
        "^-*[0-9]+\\.?[0-9]*$",
        "^-*[0-9]+\\.?[0-9]*$",
        "^-*[0-9]+\\.?[0-9]*$",
        "(^\\bsi\\b$)|(^\\bno\\b$)|(^\\btrue\\b$)|(^\\bfalse\\b$)",
        "^[1-9]{1}[0-9]*$",
        "(^\\bs\\b$)|(^\\bm\\b$)|(^\\bh\\b$)"
    };

    public TagCSV2Bck2025_02_11(String contenido) {
        super(contenido);
    }

    public TagCSV2Bck2025_02_11(File fi) {
        super(fi);
    }

    /**
     * Clears erroneo but leaves errores as it is, so messages add to any already present. The
     * header check and the row checks both run even when the header fails. An exception raised
     * while walking the rows becomes one generic message and marks the file erroneous.
     */
    @Override
    public boolean valida() {
        erroneo = false;
        boolean verificaTemp = true;
        // An absent or empty file returns false at once with erroneo set to true.
        if (lineas == null) {
            erroneo = true;
            errores.add("El archivo no contiene ninguna linea valida");
            return false;
        }

        if (lineas.length < 1) {
            erroneo = true;
            errores.add("El archivo no tiene lineas suficientes para ser valido");
            return false;
        }

        if (!verificaCabecera()) {
            // chequea las cabeceras
            erroneo = true;
        }

        try {
            if (!verificaCampos()) {
                erroneo = true;
            }
        } catch (Exception e) {
            errores.add("error inexperado recorriendo el fichero");
            erroneo = true;
        }

        // verificaTemp is never changed, so the stored and returned result is simply !erroneo.
        verificado = verificaTemp && !erroneo;
        return verificado;
    }

    private boolean verificaCampos() throws Exception {
        boolean resultado = true;
        //verifica cada campo para cada fila
        for (int i = 1; i < lineas.length; i++) {
            String[] col = lineas[i].split(";");
            if (col != null) {
                if (col.length > nombresCbc.length) {
                    errores.add("error en linea(" + (i + 1) + ") numero de columnas mayor");
                    resultado &= false;
                    continue;
                } else {  //para archivos CSV donde no esten todas las columnas rellenas
                    if (col.length < nombresCbc.length) {
                        col = Arrays.copyOf(col, 19);
                        for (int h = 0; h < col.length; h++) {
                            if (col[h] == null) {
                                col[h] = "";
                            };
                        }
                    }
                }
                for (int j = 0; j < col.length; j++) {
                    String valor;
                    // An empty cell takes its column default, and a non-empty one is trimmed, so "
                    // si " is checked as "si".
                    if (col[j] == null || col[j].isEmpty()) {
                        valor = valoresDefecto[j];//obtiene el valor por defecto
                    } else {
                        valor = col[j].trim();
                    }
                    // The message quotes the trimmed original cell, so a failing default is shown
                    // as an empty value next to the column's expected format.
                    if (!isColOK(j, valor)) {
                        errores.add("error en linea(" + (i + 1) + ") columna(" + nombresCbc[j] 
                                + ") valor('"
                                + col[j].trim() + "')"
                                + " formato ['" + mensajeError[j] + "']");
                        resultado &= false;
                    }
                }
            } else {
                resultado &= false;
                errores.add("error en linea(" + (i + 1) + ") error general en la fila");
            }
        }
        // These passes run only on an error-free table, so each row has non-empty nombre and
        // directorio cells when verificaProhibidos indexes them.
        if (resultado) {
            resultado &= verificaDuplicados();
        }
        if (resultado) {
            resultado &= verificaProhibidos();
        }

        return resultado;
    }

    // verifica si hay valores no permitidos para alguna columna en el CSV
    private boolean verificaProhibidos() {
        // Flags a row whose directorio, trimmed and in any case, is sistema, bbdd or dispositivos,
        // since the directorio pattern itself accepts those names. It also flags a tag_indirecta
        // equal to directorio + "/" + nombre of the same row, compared untrimmed and
        // case-sensitively: on the row Temp;planta, "planta/Temp" is rejected while "planta/temp"
        // is not. Every row is checked, so one call can add several messages.
        boolean r = true;
        for (int i = 1; i < lineas.length; i++) {
            String[] col = lineas[i].split(";");
            //no permite sistema, bbdd ni dispositivos como directorio
            if (col[TagCSV2Bck2025_02_11.DIRECTORIO].trim().equalsIgnoreCase("sistema")
                    || col[TagCSV2Bck2025_02_11.DIRECTORIO].trim().equalsIgnoreCase("bbdd")
                    || col[TagCSV2Bck2025_02_11.DIRECTORIO].trim().equalsIgnoreCase("dispositivos")) {
                errores.add("El directorio incorrecto en linea(" + (i + 1) + ") el valor no puede ser 'sistema'");
                r = false;
            }
            //verifica que la tag indirecta no haga referencia a la propia tag
            int posIndirecta = TagCSV2Bck2025_02_11.getPosParametro("tag_indirecta");
            // When split has dropped an absent tag_indirecta cell, an empty string is used, and it
            // never equals dir + "/" + nb.
            String in = posIndirecta < col.length ? col[posIndirecta] : "";
            String nb = col[TagCSV2Bck2025_02_11.getPosParametro("nombre")];
            String dir = col[TagCSV2Bck2025_02_11.getPosParametro("directorio")];

            if (in.equals(dir + "/" + nb)) {
                errores.add("La tag indirecta hace referencia a si misma "
                        + " en linea(" + (i + 1) + ") ");
                r = false;
            }

        }

        return r;
    }

    private boolean verificaDuplicados() {
        // Compares each data row with every later row, so each pair is tested once. Two rows clash
        // when nombre and directorio are equal after trimming and ignoring case, for example
        // "Temp;planta" and " temp ;PLANTA". A tag repeated on three lines yields three messages,
        // one per pair. An exception on a row that lacks a column is caught, and that pair is
        // skipped.
        boolean r = true;
        //verifica duplicados 
        for (int i = 1; i < lineas.length - 1; i++) {
            String[] col1 = lineas[i].split(";");
            for (int j = i + 1; j < lineas.length; j++) {
                String[] col2 = lineas[j].split(";");
                try {
                    //verifica duplicados independientemente de las mayusculas y minusculas
                    if (col1[0].trim().equalsIgnoreCase(col2[0].trim()) && col1[1].trim().equalsIgnoreCase(col2[1].trim())) {
                        errores.add("tag duplicadasa en las lineas (" + (i + 1) + ") "
                                + " y (" + (j + 1) + ")");
                        r = false;
                    }
                } catch (Exception e) {
                }
            }
        }
        return r;
    }

    //verifica la cabercera de columnas
    private boolean verificaCabecera() {
        // The header must split into exactly 19 cells, and too few or too many returns false with
        // one message. Names are then compared by position, trimmed and ignoring case, and the
        // first mismatch ends the check, so later header errors are not listed.
        boolean cbzOk = true;
        //verifica la cabecera 
        String[] cabeceras = lineas[0].split(";");
        if (nombresCbc.length > cabeceras.length) {
            errores.add("faltan nombres de cabeceras ");
            return false;
        }

        if (nombresCbc.length < cabeceras.length) {
            errores.add("hay un exceso de nombres en las cabeceras");
            return false;
        }

        for (int i = 0; i < nombresCbc.length; i++) {
            if (!nombresCbc[i].equalsIgnoreCase(cabeceras[i].trim())) {
                errores.add("error en la cabecera, se esperaba '" + nombresCbc[i] + "' y se ha encontrado '"
                        + cabeceras[i] + "'");
                return false;
            }
        }
        return cbzOk;
    }

    /**
     * verifica si el valor del parametro especificado es correcto
     *
     * @param columna columna a verificar
     * @param t contenido a verificar
     * @return true si el contenido cumple el patron de la columna
     */
    public boolean isColOK(int columna, String t) {
        boolean resultado = false;
        Pattern p;
        // Only nombre, directorio and tag_indirecta keep case sensitivity, so nombre "temp" fails
        // because it must begin with A-Z. Every other column compiles with CASE_INSENSITIVE, so
        // values such as "NO" or "H" pass. A new Pattern is compiled on every call.
        switch (columna) {
            //casos donde se considera Case sensitive (mayusculas y minusculas)
            case TagCSV2Bck2025_02_11.NOMBRE:
                p = Pattern.compile(patrones[columna]);
                break;
            case TagCSV2Bck2025_02_11.DIRECTORIO:
                p = Pattern.compile(patrones[columna]);
                break;
                 case TagCSV2Bck2025_02_11.TAG_INDIRECTA:
                p = Pattern.compile(patrones[columna]);
                break;
            default:
                p = Pattern.compile(patrones[columna], Pattern.CASE_INSENSITIVE);
                break;

        }
        
        Matcher m = p.matcher(t);
        // find() acts as a whole-value match because every alternative of every pattern is
        // anchored with ^ and $.
        if (m.find()) {
            resultado = true;
        } else {
            resultado = false;
        }

        return resultado;
    }

    public static void main(String[] arg) {
        // Prints the first message, because the directorio pattern accepts "sistema"; the reserved
        // names are excluded only by verificaProhibidos.
        if ("sistema".matches(patrones[DIRECTORIO])) {
            System.out.println("guay del paraguay");
        } else {
            System.out.println("no cumple");
        }
    }

    //obtiene las cabeceras del CSV
    // separado por punto y coma
    static public String getLineaCabeceras() {
        // Produces "nombre;directorio;tipo;...;registroUnidades" with no trailing separator, which
        // verificaCabecera accepts as a header.
        String resultado = "";
        for (int i = 0; i < nombresCbc.length; i++) {
            if (i > 0) {
                resultado += ";";
            }
            resultado += nombresCbc[i];
        }

        return resultado;
    }
    
      /** Devuelve la posicion del parametro indicado
     * @param parametro
     * @return posicion del parametro o -1 si pprametro no encontrado
     */
    static public int getPosParametro(String parametro) {
       
        // Null or empty returns -1 at once. Otherwise the first case-insensitive match in
        // nombresNodos wins, so "Nombre" gives 0 and "numero_bit" gives 9, while an unknown name
        // gives -1.
        if (parametro == null || parametro.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < nombresNodos.length; i++) {
            if (parametro.equalsIgnoreCase(nombresNodos[i])) {
                return i;
            }

        }
        
        return -1;

    }

}
