/*
 * Holds the wire constants shared by the client and its sender: the field and property separators,
 * the seven-byte header, message types, error codes and operation codes. It also has small helpers
 * that check the header and encode a length. Responses carry the error byte at index 2 and the
 * operation at index 3, so the byte values here must match the server's. The header helpers look
 * only at the start of a buffer and return false for one that is too short.
 */
package spgn.pgn.opc.tag.serverssh;

import java.nio.ByteBuffer;

import velvalix.utilidades.UtilArray;

public class UtilSSH {

	/**
	 * Separates fields within a response and records within a list. It is two bytes long, which is
	 * why the parsers skip two bytes past a match.
	 */
	public static final String separadorCampos="::";
	/**
	 * Stands for a line break inside a properties record, because real line breaks are stripped
	 * from list payloads before loading.
	 */
	public static final String separadorPropiedades="%%";
	public static final String separadorRutas="/";
	
	/**
	 * Seven bytes, with a zero byte between each pair of letters; isCabeceraSPGN and
	 * errorDobleCabecera compare buffers against it.
	 */
	public static final byte[] cabecera = {'S',0,'P',0,'G',0,'N'};
	
	public static final byte tipoMsgSolicitud=0;
	public static final byte tipoMsgRespuesta=1;
	

	public static final byte siAccion=0;;  
	public static final byte noAccion=1; 
	
	/**
	 * Error codes and operation codes reuse the same byte values, so a value's meaning depends on
	 * whether it sits in the error position or the operation position of a packet.
	 */
	public static final byte errorOK=0;
	public static final byte errorTipoMsg=1;
	public static final byte errorMsgSaludo=2;
	public static final byte errorSaludoNoLogin=3;
	public static final byte errorOperacionNoSoportada=4;
	
	public static final byte errorListadoArchivos=5; 
	public static final byte errorDescargaArchivos=6; 
	public static final byte errorCargaArchivos=7; 
	public static final byte errorLimpiaArchivos=8; 
	public static final byte errorRecargaModulos=9; 	

	public static final byte errorListaDirecctoriosTags=10; 	
	public static final byte errorListaTags=11; 
	public static final byte errorEscribeTag=12;   //Cuando dice error la operacion no se aplica, por la razon que sea
	public static final byte errorGetDetalleTag=13;
	
	public static final byte rptaNull=0;
	public static final byte rptaOk=1;
	public static final byte rptaNoOk=2;
	
	
	public static final String esDirectorio="D";
	public static final String esArchivo="A";
	
	/**
	 * Operation codes go in the operation position. ClienteSpgn3punto2 uses them as case labels,
	 * and Java requires case labels to have distinct values, so two codes in that switch can never
	 * share a number.
	 */
	public static final byte opeNull=0;
	public static final byte opeSaludo=1;
	public static final byte opeListaArchivos=2;
	public static final byte opeDescargaArchivo=3;
	public static final byte opeCargaArchivo=4;
	public static final byte opeLimpiaArchivo=5;
	public static final byte opeRecargaModulos=6;
	public static final byte opeListaTags=7;
	public static final byte opeListaDirectoriosTags=8;
	
	public static final byte opeEscribeTag=9;
	public static final byte opeGetDetalleTag=10;
	public static final byte opeModificaTag=11;
	/**
	 * The error constants placed among the operation codes follow their own numbering and are not
	 * used as labels in the response switch.
	 */
	public static final byte errorModificaTag=14;
	public static final byte opeCreaTag=12;
	public static final byte errorCreaTag=15;
	
	public static final byte opeEliminaTag=13;
	public static final byte errorEliminaTag=16;
	
	public static final byte opeEliminaDir=14;
	public static final byte errorEliminaDir=17;
	
	public static final byte opeGetCSVDirectorio=15;
	public static final byte errorGetCSVDirectorio=18;
	public static final byte opeCargaCSV=16;
	public static final byte errorCargaCSV=19;
	
	public static final byte opeListaDispositivos=17;
	public static final byte errorOpeListaDispositivos=20;
	public static final byte opeListaConectoresDispositivos=18;
	public static final byte errorOpeListaConectoresDispositivos=21;
	public static final byte opeRecargaConectoresDispositivos=19;
	public static final byte errorOpeRecargaConectoresDispositivos=22;
	public static final byte opeModificaDispositivo=20;
	public static final byte errorOpeModificaDispositivos=23;
	public static final byte opeCreaDispositivo=21;
	public static final byte errorOpeCreaDispositivo=24;
	public static final byte opeEliminaDispositivo=22;
	public static final byte errorOpeEliminaDispositivo=25;
	
	public static final byte opeListaBBDD=23;
	public static final byte errorOpeListaBBDD=26;
	public static final byte opeListaConectoresBBDD=24;
	public static final byte errorOpeListaConectoresBBDD=27;
	public static final byte opeModificaBBDD=25;
	public static final byte errorOpeModificaBBDD=28;
	public static final byte opeCreaBBDD=26;
	public static final byte errorOpeCreaBBDD=29;
	public static final byte opeEliminaBBDD=27;
	public static final byte errorOpeEliminaBBDD=30;
	
	public static final byte opeListaTimer=28;
	public static final byte errorListaTimer=31;
	public static final byte opeModificaTimer=29;
	public static final byte errorModificaTimer=32;
	public static final byte opeCreaTimer=30;
	public static final byte errorCreaTimer=32;
	public static final byte opeEliminaTimer=31;
	public static final byte errorEliminaTimer=32;
	
	public static final byte opeListaAlarmas=32;
	public static final byte errorListaAlarmas=33;
	public static final byte opeModificaAlarmas=33;
	public static final byte errorModificaAlarmas=34;
	public static final byte opeCreaAlarma=34;
	public static final byte errorCreaAlarmas=35;
	public static final byte opeEliminaAlarma=35;
	public static final byte errorEliminaAlarmas=36;
	
	public static final byte opeListaEmail=36;
	public static final byte errorListaEmail=37;
	public static final byte opeCreaEmail=37;
	public static final byte errorCreaEmail=38;
	public static final byte opeModificaEmail=38;
	public static final byte errorModificaEmail=39;
	public static final byte opeEliminaEmail=39;
	public static final byte errorEliminaEmail=40;
	
	/**
	 * An opeListaVersion answer carries the version, the Java version and the install path,
	 * separated by "::".
	 */
	public static final byte opeListaVersion=40;
	public static final byte errorListaVersion=41;
	
	public static final byte opeListaArchivosPublicados=41;
	public static final byte errorListaArchivosPublicados=42;

	/**
	 * An opeProgresoTransferencia packet reports progress for another operation, such as
	 * opePublicaArchivo, named in its first payload byte.
	 */
	public static final byte opePublicaArchivo=42;
	public static final byte errorPublicaArchivo=43;
	public static final byte opeProgresoTransferencia=43;
	public static final byte errorProgresoTransferencia=44;
	public static final byte opeCopiaArchivoPublicado=44;
	public static final byte errorCopiaArchivoPublicado=45;
	public static final byte opeEliminaArchivoPublicado=45;
	public static final byte errorEliminaArchivoPublicado=46;
	public static final byte opeRenombraArchivoPublicado=46;
	public static final byte errorRenombraArchivoPublicado=46;
	
	public static final byte opeListaReglasAlarmas=47;
	public static final byte errorListaReglasAlarmas=47;
	public static final byte opeModificaReglasAlarmas=48;
	public static final byte errorModificaReglasAlarmas=48;
	
	public static final byte opeListaUsuarios=49;
	public static final byte errorOpeListaUsuarios=49;
	public static final byte opeCreaModificaUsuario=50;
	public static final byte errorOpeCreaModificaUsuario=50;
	public static final byte opeBorraUsuario=51;
	public static final byte errorOpeBorraUsuario=51;
	public static final byte opeModificaLogin=52;
	public static final byte errorOpeModificaLogin=52;
	
	/**
	 * A response to opeLimpiaArchivosLog is answered with a new opeListaArchivosLog request, so
	 * the log table refreshes after clearing.
	 */
	public static final byte opeListaArchivosLog=53;
	public static final byte errorOpeListaArchivosLog=53;
	public static final byte opeLineasLog=54;
	public static final byte errorOpelineasLog=54;
	public static final byte opeDescargaArchivosLog=55;
	public static final byte errorDescargaArchivosLog=55;
	public static final byte opeLimpiaArchivosLog=56;
	public static final byte errorLimpiaarchivosLog=56;
	
	/**
	 * Compares only the first seven bytes. Because i stays 0, the header must start the buffer,
	 * and any bytes after it are ignored. A six-byte buffer returns false before any comparison.
	 */
	public static boolean isCabeceraSPGN(byte[] acumulado) {
		int i=0;
		byte[] cabecera=UtilSSH.cabecera;
		if (acumulado.length<cabecera.length) return false;
		for (int j = 0; j < cabecera.length; j++) {
			if (cabecera[j]!=acumulado[i+j]) return false;
		}
		
		return true;
	}
	
	/**
	 * Compares the buffer's start with the array that UtilArray.addAll builds from two copies of
	 * the header, returning true only when that array is a prefix. A buffer shorter than that
	 * array returns false.
	 */
	public static boolean errorDobleCabecera(byte[] acumulado) {
		int i=0;
		byte[] cabecera=UtilArray.addAll(UtilSSH.cabecera,UtilSSH.cabecera);
		if (acumulado.length<cabecera.length) return false;
		for (int j = 0; j < cabecera.length; j++) {
			if (cabecera[j]!=acumulado[i+j]) return false;
		}
		
		return true;
	}
	
	/**
	 * Encodes c as four big-endian bytes, the ByteBuffer default order. For example, 300 gives 0,
	 * 0, 1, 44, and -1 gives four bytes with every bit set.
	 */
	static byte[] getCantidadBytes(int c) {
		
		/** Obtenemos el tamaño **/
		ByteBuffer cantidadBuffer = ByteBuffer.allocate(4);
		byte[] cantidad = cantidadBuffer.putInt(c).array();
		
		return cantidad;
	}
}
