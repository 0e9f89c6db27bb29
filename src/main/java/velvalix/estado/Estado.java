/*
 * Keeps a shared key-value store for the client's connection state and runs a background thread
 * that refreshes the UI from it. The constructor seeds the connection keys and starts the thread,
 * and every put also posts a connection refresh. Every ten seconds the loop runs checkConexion,
 * checkMsgConexion and checkVersionServidorConectado. Each of these hands its widget work to
 * Display.asyncExec, which runs it on the UI thread.
 */
package velvalix.estado;

import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.swt.widgets.Display;

import velvalix.colores.Colores;
import velvalix.editors.alarmas.EditorAlarmas;
import velvalix.editors.conexion.EditorConexion;
import velvalix.view.VistaNavegador;

public class Estado extends Thread {
	
	/**
	 * Hashtable synchronizes each access, so the polling thread and the UI thread can both use it.
	 * It rejects null keys and values.
	 */
	Hashtable<Object,Object> estado = new Hashtable<Object,Object>(); 	//el estado lo usan clases muy alejadas unas de otras (canal de comunicación) , desde las solapas del navegador,
																				// ... conexion , publicador, editores ...etc	
	VistaNavegador navegador = null; 
	
	public static final String keyIP = "keyIP";
	public static final String keyPUERTO = "keyPUERTO";
	public static final String keyOrdenConectar = "keyOrdenConectar";
	
	public static final String keyEstadoCliente = "keyEstadoCliente";	  	
		public static final int  	valueEstadoCliente_desconectado			= 0;	  //vienen con la llave  : keyEstadoCliente
		public static final int 	valueEstadoCliente_conectando			= 1;		
		public static final int 	valueEstadoCliente_conectadoOk			= 2;
		public static final int 	valueEstadoCliente_conectadoNOOk		= 3; 
	
	public static final String keyUsuario = "keyUsuario";
	public static final String keyClave = "keyClave";
	
	public static final String keyLogCliente = "keyLogCliente";
	
	public static final String keyMsgConexion = "keyMsgConexion"; //Vector<String[]>
	public static final Object keySolicitud = "keySolicitud";
	
	/**
	 * getFilesDescargar and getFilesCargar return these maps themselves, so callers share and
	 * change the same instances.
	 */
	TreeMap<String,Integer> filesParaDescargar = new TreeMap<String,Integer>();
	TreeMap<String,Integer> filesParaCargar = new TreeMap<String,Integer>();
	
		   public static final int fileSolicitaDescargar = 1;
		   public static final int fileDescargando 	= 2;
		   public static final int fileDescargadoOK	  = 3;
		   public static final int fileDescargadoError01 = 4;
		  
		public static final int tipoItemTreeTag_DIRECTORIO = 0;

		public static final int tipoItemTreeTag_TAG = 1;
		   
	/**
	 * Seeds the keys the checks read, with keyEstadoCliente at 0, the desconectado value. start()
	 * comes after the seeds are in place.
	 */
	public Estado(VistaNavegador navegador){
		
		this.navegador = navegador;	
		
		put(keyOrdenConectar,false);
		put(keyEstadoCliente,0);
		put(keyMsgConexion, new Vector<String[]> ());
		this.start();
		
	}	
	
	
	
	/**
	 * Cada 10 segundos comprueba la conexion, los mensajes de conexion y el editor de alarmas
	 */
	public void run(){				
		while(true){
			
	    	 try {
			     // A failing check is swallowed, and the loop keeps running. An interrupt ends the loop.
			     Thread.sleep(10*1000);
			     			     
			     checkConexion();
			     checkMsgConexion();
			     checkVersionServidorConectado();			   
			     
			     System.gc();
		         
			    } catch (InterruptedException ie) {
			    	return;
			    } catch (Exception e) {
			               
		    }	  	       
		}
	}

	  /**
	   * Does nothing unless a client exists and is connected; only then is checkEditorAlarmas
	   * posted to the UI thread.
	   */
	  private void checkVersionServidorConectado(){	  	 
	   
		  try{
		
			  if(navegador.getCliente()==null){			  
				  System.err.println(getName()+"     ");              
					  return;
				  }	  
			  
			  if(!navegador.isConected()) return;
			  
			  //aqui si estoy con el cliente conectado
			  Display.getDefault().asyncExec(new Runnable(){   
	     		   @Override
	     		 public void run(){
	     		   
	     		  	checkEditorAlarmas();
	     		   }
	     		});//Display
		  }
	 		catch(Exception es){
	 		 }
	  }
	  
	  protected void checkEditorAlarmas() {
		  
		  try{
		
			  EditorAlarmas eA = navegador.getEditorAlarmas();
					if(eA!=null){
						
					eA.cierraVersion();
						
				}
			  
		  }
		  catch(Exception er){
			  er.printStackTrace();
		  }
		
	}
	
	  
	  /**
	   * Posts to the UI thread a pass that adds the entries not yet shown in the connection
	   * editor's message table, counted as v.size() minus its row count. With 5 entries and 3
	   * rows, i runs 2 then 1, passing elements 1 and then 0. Nothing is added while the table has
	   * at least as many rows as entries.
	   */
	  private void checkMsgConexion(){
		  try{			
			  
			  @SuppressWarnings("unchecked")
				final Vector<String []> v =(Vector<String []> ) get(keyMsgConexion);
			 
			   Display.getDefault().asyncExec(new Runnable(){
				   
		     		   @Override
		     		   public void run(){
		     			  EditorConexion eC = navegador.getEditorConexion();		     			  
		     				 if(eC==null)
		     					 return;
		     				
		     				if(eC.getTblMsg()==null) 
		     				return ;
		     				
		     				int filas = eC.getTblMsg().getItemCount();
		     				if(v.size()<=filas) return;
		     				
		     					for(int i=v.size()-filas;i>0;i--){	
		     						
		     						try{
		     							
		     					 eC.putMensajesConexion(v.elementAt(i-1),Colores.cGris04);		     					 
		     							
		     						}
		     						catch(Exception er){
		     							er.printStackTrace();
		     						}
		     					}
		     			 	}//run...
			   		});	   
			    		   
		  	}
		  	catch(Exception er){
		  		er.printStackTrace();
		  	}		  
	  	}
	  
	    private void checkConexion(){
			
			Display.getDefault().asyncExec(new Runnable(){
				   
	     		   @Override
	     		   public void run(){
	     			
			  	     try{
				  	      // The unboxing cast throws when the key holds no Integer. The catch
				  	      // below prints the error and this refresh is skipped.
				  	      int estadoActual = (int)estado.get(keyEstadoCliente);			    	 
				  	      EditorConexion eC = navegador.getEditorConexion();
				  	      // The IP field is editable only while not connected, and it is skipped
				  	      // once disposed.
				  	      if(eC!=null && !eC.getTxtIP().isDisposed()) 
				  	    	eC.getTxtIP().setEnabled(!isConectado());					     
				     	    						     	    
				     	  navegador.setEstadoCliente(estadoActual);			     	  
				     	    cierraEditores(estadoActual);
				     	  	  
			  	       	 
			  	    }	 
		     		  
		     		 catch(Exception er){
		     			 er.printStackTrace();
		     		   }
	     			 
	     			}//run
	     		});
	      }


	    /**
	     * Any state other than conectadoOk closes the editorPublicar editor through
	     * navegador.ejecutaGrafico.
	     */
	    protected void cierraEditores(int estadoActual) {
		
	    	  try{
					 
				  if(estadoActual!=(int)Estado.valueEstadoCliente_conectadoOk ){
				  	 					
					 navegador.ejecutaGrafico(() -> {
							 navegador.cierraEditor("velvaLix.editorPublicar");
						 
					 });
				
				}
			
	    	 
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    
		
	  }
	
	/**
	 * Returns the previous value, like Hashtable.put. Each call also posts a checkConexion, so the
	 * UI follows state changes without waiting for the ten-second loop.
	 */
	public Object put(Object keyip, Object object) {
				
		Object o =  estado.put(keyip, object);
						
			checkConexion();
			
		return o;
	}

	public Object get(Object key){
		return estado.get(key);
	}
	
	public TreeMap<String,Integer> getFilesDescargar(){
		return filesParaDescargar;
	}
	public TreeMap<String,Integer> getFilesCargar(){
		return filesParaCargar;
	}

	/**
	 * True only when keyEstadoCliente holds the Integer 2, valueEstadoCliente_conectadoOk; a
	 * missing or non-Integer value counts as disconnected.
	 */
	public boolean isConectado(){
	  
	    Object siConec = estado.get(Estado.keyEstadoCliente);
	    if(siConec instanceof Integer){
	    	int siC = (int)siConec;
	    	switch(siC){
	    	case Estado.valueEstadoCliente_conectadoOk:
	    		return true;
	    		
	    	default:
	    		return false;
	    		
	    	}
	    }	   
	     
		return false;
	}

}
