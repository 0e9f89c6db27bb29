package velvalix.editors.tags;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

import spgn.pgn.opc.tag.serverssh.ClienteSpgn;
import spgn.pgn.opc.tag.serverssh.UtilSSH;
import spgn.pgn.util.csv.TagCSV;

import velvalix.clientes.Tags.UtilTag;
import velvalix.colores.Colores;
import velvalix.editors.modulos.Directorio;
import velvalix.estado.Estado;
import velvalix.utilidades.UtilArray;
import velvalix.view.VistaNavegador;

public class EditorTags extends EditorPart {
	Tree arbolTags;
	Display display;
	private ToolBar tb;
	/**
	 * Time of the last sync, checked by veriFeUltSin before create and modify. It starts at
	 * construction time, but ponMemoria calls setFeulSinc(0) while the form is built, so both
	 * actions stay blocked until setFeulSinc is called with a recent time.
	 */
	GregorianCalendar feulSinc = new GregorianCalendar();
	private Label lblfeUlSinc;
	DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
	
	private VistaNavegador navegador; 
	private Menu menu;
	private MenuItem miCopiaPath;
	private Composite detalleTag;
	private SashForm compGen;
	Composite parent;
	/**
	 * Form widgets keyed by tag property name (nombre, directorio, tipo, x1 and so on); each pon*
	 * method adds its entry, and limpiaDetalle, veriCamposBásicos, cargaDetalleTag and
	 * getPropertiesTagIndividual look entries up and cast them by key, so a key must keep both its
	 * name and its widget type.
	 */
	Hashtable<String, Widget> camposDetalle=new Hashtable<String, Widget>();
	/**
	 * Properties of the tag shown in the form: cargaDetalleTag replaces it with the chosen tag's
	 * Properties, and getPropertiesTagIndividual overwrites its values from the widgets before
	 * create or modify sends every entry to the server.
	 */
	private Properties propertiesActiva = new Properties();
	private Label lblEstado;
	private ToolItem btnActualizar;
	private ToolItem btnBuscar;
	/**
	 * Tree icons are created lazily and shared by every item that shows them, so items must not
	 * dispose them; dispose releases them once when the editor closes.
	 */
	private Image  imgDir;
	private Image imgDirAviso;
	private Image imgTag;
	private Image imgTagAviso;
	private Image imgInterrogante;
	private Image imgDesCSV;
	/**
	 * When non-empty, the CSV upload dialog opens in this folder; otherwise it opens in the
	 * user.home directory.
	 */
	private String ultimoDirUsado=null;

	private Text txtBuscar;

	/**
	 * Nothing is saved locally: tag edits reach the server as requests, which is also why isDirty
	 * returns false.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {}

    /**
     * Releases the cached tree icons, then asks the active page to close this editor without a
     * save prompt before the part itself is disposed. Each image is checked for null because most
     * are only created once an item needing them has been shown.
     */
    @Override
    public void dispose() {
        if (imgDir != null && !imgDir.isDisposed()) {
            imgDir.dispose();
        }
        if (imgDirAviso != null && !imgDirAviso.isDisposed()) {
            imgDirAviso.dispose();
        }
        if (imgTag != null && !imgTag.isDisposed()) {
            imgTag.dispose();
        }
        if (imgTagAviso != null && !imgTagAviso.isDisposed()) {
            imgTagAviso.dispose();
        }
        if (imgInterrogante != null && !imgInterrogante.isDisposed()) {
            imgInterrogante.dispose();
        }
        if (imgDesCSV != null && !imgDesCSV.isDisposed()) {
            imgDesCSV.dispose();
        }
		// During workbench shutdown there may be no active window or page, so both are checked
		// before closing.
		if(PlatformUI.getWorkbench().getActiveWorkbenchWindow()!=null) {
			IWorkbenchPage page=PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			if(page!=null) page.closeEditor(this, false);
		}
		super.dispose();
    }
	@Override
	public void doSaveAs() {}
	
	/**
	 * Accepts any input without checking its type; the handlers read their data through navegador,
	 * not through the input.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
	    setInput(input);
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Builds the UI in a fixed order: the toolbar first, because its sync label must exist before
	 * ponMemoria calls setFeulSinc, then the sash with the tree, the popup menu, and the detail
	 * form as the sash's second pane. Event handlers are attached last.
	 */
	@Override
	public void createPartControl(Composite parent) {
		this.parent=parent;
		// With a null layout nothing positions the children automatically; the resize listener
		// below gives the toolbar and the sash their bounds.
		parent.setLayout(null);

		createToolBar(parent);
		
		display=parent.getDisplay();
		
		//tabla que contendrá todos los componentes del formulario principal
		compGen=new SashForm(parent,SWT.VERTICAL);
		compGen.setLayout(new FillLayout(SWT.VERTICAL));
		
		
		//arbol de tags
		arbolTags=new Tree(compGen,SWT.BORDER | SWT.FULL_SELECTION );
		arbolTags.setHeaderVisible(true);				
	
		GridData grDaArbol=new GridData();
		grDaArbol.grabExcessVerticalSpace=true;
		grDaArbol.minimumHeight=500;
		arbolTags.setLayoutData(grDaArbol);		
		//creamos encabezado de las caracteristicas
		TreeColumn columnaPath=new TreeColumn(arbolTags, SWT.LEFT);
		// Column order matters: index 3 (valor) supplies the default of the double-click prompt,
		// and index 4 (dispositivo) is searched by buscaRecursivamente together with the name in
		// column 0.
		columnaPath.setWidth(300);
		columnaPath.setResizable(true);
		columnaPath.setText("Path");
	
		TreeColumn columnaTipo=new TreeColumn(arbolTags, SWT.LEFT);
		columnaTipo.setWidth(50);
		columnaTipo.setResizable(true);
		columnaTipo.setText("tipo");
	
		TreeColumn columnaFiable=new TreeColumn(arbolTags, SWT.LEFT);
		columnaFiable.setWidth(50);
		columnaFiable.setResizable(true);
		columnaFiable.setText("fiable");	
	
		TreeColumn columnaValor=new TreeColumn(arbolTags, SWT.LEFT);
		columnaValor.setWidth(300);
		columnaValor.setResizable(true);
		columnaValor.setText("valor");
	
		TreeColumn columnaDispositivo=new TreeColumn(arbolTags, SWT.LEFT);
		columnaDispositivo.setWidth(300);
		columnaDispositivo.setResizable(true);
		columnaDispositivo.setText("dispositivo");
	
		arbolTags.setHeaderBackground(Colores.cAzulCeleste);
	
		//raíz
		TreeItem tItRaiz=new TreeItem(arbolTags,0);
		// The root item is shown as / but is never part of a path: getPath stops before it and
		// getItemByPath starts searching among its children.
		tItRaiz.setText("/");
		// Loaded into the shared field, so getImagenByTipo reuses this same image for directory
		// items with reliability of 90 or more.
		if(imgDir==null) imgDir= new Image( display,this.getClass().getResourceAsStream("/icons/spgn/treemodulos/directorio16x16.png"));
		tItRaiz.setImage(imgDir);
		
		// The menu is created after the tree because createMenus attaches it to arbolTags; the
		// form is created after both so it becomes the lower pane of the sash.
		createMenus(parent);	
		createTablaDetalle(compGen);
	
		// The toolbar takes the top 20 pixels and the sash starts at y=25, leaving a 5-pixel gap;
		// in a 600-pixel-high editor the sash gets 575 pixels.
		parent.addListener(SWT.Resize, e->{
			compGen.setBounds(0, 25, parent.getBounds().width, parent.getBounds().height-25);;
			tb.setBounds(0, 0, parent.getBounds().width, 20);
		});
	
		arbolTags.addListener(SWT.Expand, e->{
			TreeItem ti=(TreeItem)e.item;
			if(ti==null)return;
	
	
		});
	
		arbolTags.addListener(SWT.Collapse,e->{
	
			
	
		});
	
		// Selecting an item needs a connection. A directory fills only the directorio field of the
		// cleared form, which is the value veriPreviasCreaTag later joins with nombre. A
		// left-clicked tag sends opeGetDetalleTag, and the form is filled only when
		// cargaDetalleTag is later called with that tag.
		arbolTags.addListener(SWT.MouseUp,e->{
			if(!navegador.isConected()) {
				msgNoConectado();
				return;
			}
			
			// Passing null keeps the status colour and only clears the text.
			setTextoEstado("", null);
			if(arbolTags.getSelection().length<=0)return;
						
			TreeItem ti=arbolTags.getSelection()[0];
			String path=getPath(ti);
			DirectorioTag dTag=navegador.getRaizDirTag();
			// Paths exclude the root, so an item Temp under planta/linea1 yields
			// planta/linea1/Temp and the lookup receives [planta, linea1, Temp].
			Tag tItem=dTag.getTag(path.split("/"));


			limpiaDetalle();		

            // Not a tag: either a directory, whose path goes into the directorio field, or an item
            // unknown to the local model, which leaves the form cleared.
            if (tItem == null) {
                DirectorioTag dt=dTag.getDirectorio(path);
                limpiaDetalle();
                if(dt==null) return;
                ((Text)camposDetalle.get("directorio")).setText(path);
                return;
            }
			// Only the left button requests details; other buttons, such as the one that opens the
			// popup menu, stop here after the form has been cleared.
			if(e.button!=1)return ;
			
			// The payload is just the tag path, encoded in the platform default charset.
			ClienteSpgn cl=navegador.getCliente();
			
			/**
			 * pedimos a server que nos devuelva los caracteristicos de esta tag
			 */
			cl.solicita(UtilSSH.opeGetDetalleTag, path.getBytes());
	
		});
	
		// Double-clicking a tag asks for a new value, prefilled from column 3, and on OK sends a
		// write request; directories and cancelled dialogs send nothing.
		arbolTags.addListener(SWT.MouseDoubleClick,e->{
			if(arbolTags.getSelection().length<=0)return;
			
			TreeItem ti=arbolTags.getSelection()[0];
			String path=getPath(ti);
			DirectorioTag dTag=navegador.getRaizDirTag();
			Tag tItem=dTag.getTag(path.split("/"));
			
			if(tItem==null) return;
			
			if (ti==null)return ;
			
			InputDialog dlg=new InputDialog(parent.getShell(),"Cambia Valor","Escribe el nuevo Valor", ti.getText(3), null);
			int valor=dlg.open();
			
			if(valor==Dialog.OK) {
				String escribir=dlg.getValue();
				// Path and value are joined by %%; tag planta/Temp with value 25 gives
				// planta/Temp%%25.
				String datos=path+"%%"+escribir;
				navegador.getCliente().solicita(UtilSSH.opeEscribeTag, datos.getBytes());
			}
		});
	
	}
	
	/**
	 * Resets every form field to a default before another item is shown. These defaults differ
	 * from the initial texts the pon* methods set (memoria becomes memoria rather than M,
	 * frecuencia 1 rather than 0). It needs every key in camposDetalle, so it must run only after
	 * createTablaDetalle.
	 */
	private void limpiaDetalle() {
		((Text)camposDetalle.get("nombre")).setText("");
		((Text)camposDetalle.get("directorio")).setText("");
		((Text)camposDetalle.get("descripcion")).setText("");
		((Text)camposDetalle.get("log")).setText("");
		((Button)camposDetalle.get("HabilitarRegistro")).setSelection(false);
		((Text)camposDetalle.get("RegistroFrecuencia")).setText("1");
		((Combo)camposDetalle.get("RegistroUnidades")).select(0);
		((Button)camposDetalle.get("HabilitarEscritura")).setSelection(false);
		((Button)camposDetalle.get("HabilitarEvento")).setSelection(false);
		((Text)camposDetalle.get("dispositivo")).setText("local");
		((Combo)camposDetalle.get("tipo")).select(0);
		((Text)camposDetalle.get("memoria")).setText("memoria");
		((Text)camposDetalle.get("posicion")).setText("0");
		((Text)camposDetalle.get("longitud")).setText("0");
		((Text)camposDetalle.get("numero_bit")).setText("0");
		((Text)camposDetalle.get("tag_indirecta")).setText("");
		((Text)camposDetalle.get("x1")).setText("0");
		((Text)camposDetalle.get("y1")).setText("0");
		((Text)camposDetalle.get("x2")).setText("1");
		((Text)camposDetalle.get("y2")).setText("1");
	}

	/**
	 * Loads a classpath image for the given display and closes the stream; any failure, such as a
	 * missing resource, becomes a RuntimeException naming the path. Each call creates a new Image
	 * that the caller must dispose, which the dispose listeners on the buttons do.
	 */
	public Image getImage (Display display,String pathImg){
		try {
			InputStream is = this.getClass().getResourceAsStream(pathImg);
			Image im=new Image(display, is);
			is.close();
			return im;
		} catch (Exception e ) {
			throw new RuntimeException("Unable to load image with name ["+pathImg+"]",e);
		} 
	}
	/**
	 * Builds the lower pane: a 32-pixel strip of buttons on the left and a scrolled five-column
	 * form on the right. Create and modify need a connection and a recent sync; CSV upload needs
	 * only a connection.
	 */
	private void createTablaDetalle(Composite parent) {
		Composite generalDetalle=new Composite(parent, SWT.NONE);
		generalDetalle.setBackground(Colores.cAzulOlombino);
		ToolBar tbTag=new ToolBar(generalDetalle, SWT.NONE);
		tbTag.setLayout(new GridLayout(1, true));
		//boton crear tag
		Button btnCrear=new Button(tbTag, SWT.PUSH);
		btnCrear.setToolTipText("Crear nueva tag");

		btnCrear.setImage(getImage(display, "/icons/spgn/treeTag/TagPlcNueva16x16.png"));
		// getImage returns a fresh image for each button, so each button disposes its own when it
		// goes away.
		btnCrear.addDisposeListener(e->btnCrear.getImage().dispose());
				
		//boton modificar
		Button btnModificar=new Button(tbTag, SWT.PUSH);
		btnModificar.setToolTipText("modifica la tag seleccionada ");
		btnModificar.setImage(getImage(display, "/icons/spgn/treeTag/TagPlcModificar16x16.png"));
		btnModificar.addDisposeListener(e->btnModificar.getImage().dispose());
				
		//boton subir a la nube
		Button btnSubirCSV=new Button(tbTag, SWT.PUSH);
		btnSubirCSV.setToolTipText("Sube un archivo CSV de Tag para procesado en bloque");
		btnSubirCSV.setImage(getImage(display, "/icons/spgn/treeTag/subirNube16x16.png"));
		btnSubirCSV.addDisposeListener(e->btnSubirCSV.getImage().dispose());
				
		btnModificar.addListener(SWT.Selection, e->{
			if(!navegador.isConected()) {
				msgNoConectado();
				return;
			}
			// Refused when more than 15 whole minutes have passed since the last sync, since the
			// local model used for the duplicate and existence checks is refreshed by syncing.
			if(!veriFeUltSin()) return;
			listenerModificaTag();
		});
		
		
		btnCrear.addListener(SWT.Selection, e->{
			if(!navegador.isConected()) {
				msgNoConectado();
				return;
			}
			if(!veriFeUltSin()) return;
			listenerCreaTag();
		});
		
		btnSubirCSV.addListener(SWT.Selection, e->{
			if(!navegador.isConected()) {
				msgNoConectado();
				return;
			}
			listernerSubirCSV();	
		});
				
		
		/**
		 * aplicamos la configuracion del entorno de informacion de la pestaña
		 */
	  	ScrolledComposite scroll=new ScrolledComposite(generalDetalle, SWT.H_SCROLL | SWT.V_SCROLL);
	  	scroll.setLayout(new GridLayout(1,true));
	  	scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	  	
	  	Label etiqueta=new Label(scroll, SWT.NONE);
	  	etiqueta.setText("es una insercion de tags");
	  	
	  	detalleTag=new Composite(scroll, SWT.NONE);
	  	detalleTag.redraw();
	  	// Cells fill left to right in creation order, five per row, so each row's cells must total
	  	// five. For the first rows: the header spans 5; a ponHueco filler (1) plus the nombre
	  	// label and text (2) plus the directorio label and text (2) make 5; a filler plus the
	  	// descripcion label (1) and its 3-column text make 5. Reordering or adding a pon* call
	  	// shifts every later cell.
	  	GridLayout gridLayout = new GridLayout(5, false);
	  	detalleTag.setLayout(gridLayout);
	  	
	  	//poner cabecera generales
	  	ponCabeceraApartado(detalleTag, "GENERALES");
	  	ponHueco(detalleTag, "     ");
	  	ponNombre(detalleTag);
	  	ponDirectorio(detalleTag);
	  	ponHueco(detalleTag, "     ");
	  	ponDescripcion(detalleTag);
	  	ponHueco(detalleTag, "     ");
	  	ponLog(detalleTag);
	  	
	  	// poner el registro
	  	ponCabeceraApartado(detalleTag, "REGISTRO");
	  	ponHueco(detalleTag, "     ");
	  	ponRegistro(detalleTag);
	  	
	  	//poner el cuadro de la escritura 
	  	ponCabeceraApartado(detalleTag, " ESCRITURA Y EVENTOS ");
	  	ponHueco(detalleTag, "     ");
	  	ponEscrituraEventos(detalleTag);
	  	
	  	//ponemos el cuadro del OPC
	  	ponCabeceraApartado(detalleTag, " OPC ");
	  	ponHueco(detalleTag, "     ");
	  	ponDispositivo(detalleTag);
	  	ponTipo(detalleTag);
	  	ponHueco(detalleTag, "     ");
	  	ponMemoria(detalleTag);
	  	ponPosicion(detalleTag);
	  	ponHueco(detalleTag, "     ");  
	  	ponLongitud(detalleTag);
	  	ponBit(detalleTag);
	  	ponHueco(detalleTag, "     ");
	  	ponIndirecta(detalleTag);
	  	
	  	//ponemos el cuadro de la ESCALA
	  	ponCabeceraApartado(detalleTag, " ESCALA ");
	  	ponEscala(detalleTag);
	  	
	  	
	  	scroll.setContent(detalleTag);
		// The minimum size is measured once, after every field has been added; fields added later
		// would be cut off until it is measured again.
		scroll.setMinSize(detalleTag.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	    scroll.setExpandHorizontal(true);
	    scroll.setExpandVertical(true);
	    
	  	detalleTag.redraw();
		// Positions are set by hand on resize: a 500-pixel-wide pane gives the button strip x 0 to
		// 32 and the scrolled form the remaining 468 pixels.
		generalDetalle.addListener(SWT.Resize, e -> {
				Rectangle r = generalDetalle.getBounds();
				scroll.setBounds(32, 0, r.width - 32, r.height);
				tbTag.setBounds(0, 0, 32, r.height);					
		});
	}
	/**
	 * Uploads a CSV for bulk processing. YES sends flag 0 (load all tags), NO sends flag 1 (load
	 * only new ones), and Cancel or closing the box sends nothing. The whole file is read into
	 * memory and sent in one request.
	 */
	private void listernerSubirCSV() {
		FileDialog d=new FileDialog(parent.getShell(),SWT.OPEN);
		d.setFilterExtensions(new String[] {"*.csv"});
		//si el directorio por defecto no es null usamos ese
		if (ultimoDirUsado!=null && !ultimoDirUsado.isEmpty()) {
			d.setFilterPath(ultimoDirUsado);
		}else {
			d.setFilterPath((String)System.getProperties().get("user.home"));
		}
		String pFile=d.open();
		
		if(pFile==null)return;
		int respuesta;
		MessageBox mb;
		// One-byte flag that becomes the first byte of the payload.
		byte [] sobreescribir= new byte [1];
		mb=new MessageBox(parent.getShell(), SWT.CANCEL | SWT.YES | SWT.NO);
		mb.setText("CARGAR TODAS LA TAGS ( SI ),  CARGAR SOLO NUEVAS (NO)");
		respuesta=mb.open();
		switch (respuesta) {
		case SWT.YES:
			sobreescribir[0]=0;
			break;
		case SWT.NO:
			sobreescribir[0]=1;
			break;
		default:
			return;
		}
		
		File f=new File(pFile);
		// The dialog can return a typed name that does not exist, so existence is checked before
		// reading.
		if(!f.exists()) {
			mb=new MessageBox(parent.getShell());
			mb.setText("EL ARCHIVO NO EXISTE, ELIGE OTRO DISTINTO");
			mb.open();
			return;
		}
		try (FileInputStream fis=new FileInputStream(f)){
			int lenght=(int) f.length();
			byte []datos=new byte[lenght];
			// readFully fills the whole array or throws, and an IOException is only printed, so a
			// failed read sends no request.
			new DataInputStream(fis).readFully(datos);
			//enviamos en el primer byte si se quiere sobreescribir o no,
			//seguido de "::" y el contenido del archivo
			byte []preDatos=UtilArray.addAll(sobreescribir, "::".getBytes());			
			// Payload layout: the flag byte, the two bytes of ::, then the file; a 100-byte file
			// chosen with NO gives 103 bytes starting 1, ':', ':'.
			byte []datosEnviar=UtilArray.addAll(preDatos, datos);
			navegador.getCliente().solicita(UtilSSH.opeCargaCSV, datosEnviar); 
			
		} catch (IOException ex) {
			ex.printStackTrace();
		}		
	}
	/**
	 * Requests a directory's tags as CSV. It refuses an empty selection and any item that is not a
	 * directory in the local model, shows an information box, and sends the directory path with
	 * opeGetCSVDirectorio once the box is dismissed.
	 */
	private void listenerDescargaCSV() {
		//si no hay nada seleccionado no podemos operar
		if(arbolTags.getSelectionCount()<=0) {
			MessageBox mb=new MessageBox(parent.getShell(),0);
			mb.setMessage("ANTES DE SEGUIR DEBES DE SELECCIONAR UN DIRECTORIO");
			mb.open();
			return;
		}
		String path=getPath(arbolTags.getSelection()[0]);
		DirectorioTag raizDir=navegador.getRaizDirTag();
		//si el seleccionado es un tag en lugar de un directorio hay que parar
		DirectorioTag dSel=raizDir.getDirectorio(path);
		if(dSel==null) {
			MessageBox mb=new MessageBox(parent.getShell(),0);
			mb.setMessage("DEBES DE SELECCIONAR UN DIRECTORIO EN LUGAR DE UNA TAG");
			mb.open();
			return;
		}
		
		MessageBox mb=new MessageBox(parent.getShell(),0);
		mb.setMessage("PROCEDEMOS A LA DESCARGA DEL ARCHIVO");
		mb.open();
        byte[] datos = path.getBytes();
        navegador.getCliente().solicita(UtilSSH.opeGetCSVDirectorio, datos);
			
	}
	//se encarga de avisar si hay que sincronizar las tag, por que hemos estado más de 15 minutos sin sincronizar
	private boolean veriFeUltSin() {
		// Integer division truncates to whole minutes: a sync 15 min 59 s ago gives 15 and passes,
		// one 16 min 30 s ago gives 16 and is refused. With feulSinc at 0 the count is huge and
		// always refused.
		long minutosSinSincro=(System.currentTimeMillis()-feulSinc.getTimeInMillis())/(60*1000);
		if(minutosSinSincro>15) {
			MessageBox mb=new MessageBox(parent.getShell(), 0);
			mb.setMessage("SINCRONIZA LAS TAG ANTES DE SEGUIR");
			mb.open();
			return false;
		}
		return true;
		
	}
	/**
	 * Shared warning for actions that need a connection; each caller returns right after it.
	 */
	private void msgNoConectado() {
		MessageBox mb=new MessageBox(parent.getShell(),0);
		mb.setMessage("OPERACION NO PERMITIDA SIN CONECTAR");
		mb.open();		
	}
	/**
	 * Create flow: read the form, validate, read the form again, confirm, then send.
	 */
	private void listenerCreaTag() {
		//tomamos las propiedades de los campos del detalle
		getPropertiesTagIndividual();
		// veriPreviasCreaTag reads directorio and nombre from propertiesActiva, so the first read
		// must come before it.
		if(!veriPreviasCreaTag())return;
		// Read again because validation can rewrite numeric fields (a negative posicion becomes 0,
		// for example), and the request must carry the corrected values.
		getPropertiesTagIndividual();
		
		String pathEnDetalle=propertiesActiva.getProperty("directorio")+"/"+propertiesActiva.getProperty("nombre");
		//si estamos aquí quiere decir que se puede crear
		MessageBox mb =new MessageBox(parent.getShell(),SWT.YES|SWT.NO);
		mb.setMessage("Quieres crear la tag ("+pathEnDetalle+")");	
		int opcion=mb.open();
		if(opcion!=SWT.YES) return ;
		// creamos la solicitud al servidor para que la cree
		solicitaCrearTag();
		// No tree item is added here; the new tag appears only when creaItemTag is later called
		// for it.
		arbolTags.deselectAll();
		setTextoEstado("Creando la Tag  ("+pathEnDetalle+") ", Colores.cRojo);
		
	}
	/**
	 * Modify flow: the tag is identified by the selected tree item, not by the form, so renaming
	 * it in the form sends the old path followed by the new properties. After confirmation the tag
	 * is removed from the local model and the tree, and shows again only once creaItemTag adds it
	 * back.
	 */
	private void listenerModificaTag() {
		String path=veriPreviasModificaTag();
		
		if(path==null) return ;
		getPropertiesTagIndividual();
		DirectorioTag raizTag=navegador.getRaizDirTag(); 
		String pathEnDetalle=propertiesActiva.getProperty("directorio")+"/"+propertiesActiva.getProperty("nombre");
		MessageBox mb =new MessageBox(parent.getShell(),SWT.YES|SWT.NO);
		mb.setMessage("Quieres modificar la tag ("+pathEnDetalle+")");	
		int opcion=mb.open();
		if(opcion!=SWT.YES) return ;
		//solicitamos al servidor la apliacion de los cambios
		solicitaModificarTag(path);

		//la quitamos en local y del arbol
		raizTag.eliminaTag(path);
		// Disposing the item also disposes any children it has.
		eliminaItemTag(path);
		arbolTags.deselectAll();
		setTextoEstado("Modificando la tag ("+path+") ", Colores.cRojo);
	}
	/**
	 * Removes the tree item at a root-relative path; an unknown path is ignored.
	 */
	private void eliminaItemTag(String path) {
		TreeItem i=getItemByPath(path);
		if(i!=null) {
			i.dispose();
		}
		
		
	}
	/**
	 * Nombre, directorio and dispositivo need at least two characters and memoria at least one,
	 * each failure showing its own message. The numeric fields are then only corrected in place by
	 * veriNumeroMinimo; their results do not change the return value.
	 */
	private boolean veriCamposBásicos() {
		if(((Text)camposDetalle.get("nombre")).getText().length()<=1) {
			MessageBox mb=new MessageBox(parent.getShell(),0);
			mb.setMessage("El Nombre  no es valido");
			mb.open();
			return false;
		}
		if(((Text)camposDetalle.get("directorio")).getText().length()<=1) {
			MessageBox mb=new MessageBox(parent.getShell(),0);
			mb.setMessage("El Directorio no es valido");
			mb.open();
			return false;
		}
		if(((Text)camposDetalle.get("dispositivo")).getText().length()<=1) {
			MessageBox mb=new MessageBox(parent.getShell(),0);
			mb.setMessage("El Dispositivo no es valido");
			mb.open();
			return false;
		}
		if(((Text)camposDetalle.get("memoria")).getText().length()<1) {
			MessageBox mb=new MessageBox(parent.getShell(),0);
			mb.setMessage("La memoria no es válida");
			mb.open();
			return false;
		}

		veriNumeroMinimo((Text)camposDetalle.get("posicion"),0);
		veriNumeroMinimo((Text)camposDetalle.get("numero_bit"),0);
		veriNumeroMinimo((Text)camposDetalle.get("longitud"),1);
		veriNumeroMinimo((Text)camposDetalle.get("x1"),0);
		veriNumeroMinimo((Text)camposDetalle.get("y1"),0);
		veriNumeroMinimo((Text)camposDetalle.get("x2"),1);
		veriNumeroMinimo((Text)camposDetalle.get("y2"),1);
		return true;
	}
	/**
	 * Clamps a numeric field to a minimum. Empty text becomes the minimum and returns false; a
	 * number at or below the minimum is replaced by it, so with minimum 1 both -2 and 1.0 become
	 * 1; text that does not parse is left unchanged and returns false.
	 */
	private boolean veriNumeroMinimo(Text t,double valor) {
		String str=t.getText();
		if(str.isEmpty()) {
			t.setText(""+((int)valor));
			return  false;
		}
		try {
			double intReg=Double.parseDouble(str); 	
			if(intReg<=valor){
				t.setText(""+((int)valor));
			}
			return true;
		}catch(NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Create preconditions: connected, basic fields valid, and no tag already at directorio/nombre
	 * in the local model; for directorio planta/linea1 and nombre Temp the checked path is
	 * planta/linea1/Temp.
	 */
	private boolean veriPreviasCreaTag() {
		Estado estado=navegador.getEstado();
		
		/**
		 *si no estamos conectados no podemos hacer nada 
		 */
		if(!estado.isConectado()) {
			MessageBox mb=new MessageBox(parent.getShell(),0);
			mb.setMessage("No estas conectado");
			mb.open();
			return false;
		}
		
		/**
		 * si los datos básicos no son cumplidos no podemos crear
		 */
		if(!veriCamposBásicos())return false;
		
		//si el path ya existe es que ya existe
		String pathEnDetalle=propertiesActiva.getProperty("directorio")+"/"+propertiesActiva.getProperty("nombre");
		Tag t=navegador.getRaizDirTag().getTag(pathEnDetalle);
		if(t!=null) {
			MessageBox mb=new MessageBox(parent.getShell(),0);
			mb.setMessage("La Tag ("+pathEnDetalle+") ya existe");
			mb.open();
			return false;
		}
		return true;
	}
	/**
	 * Returns the selected tag's root-relative path, or null after a message when disconnected,
	 * when nothing is selected, or when the selection is not a tag in the local model.
	 */
	private String veriPreviasModificaTag() {
		Estado estado=navegador.getEstado();
		
		/**
		 *si no estamos conectados no podemos hacer nada 
		 */
		if(!estado.isConectado()) {
			MessageBox mb=new MessageBox(parent.getShell(),0);
			mb.setMessage("No estas conectado");
			mb.open();			
			return null;
		}
		TreeItem[] t=arbolTags.getSelection();
		if(t==null || t.length<=0) {
			MessageBox mb=new MessageBox(parent.getShell(),0);
			mb.setMessage("No has seleccionado ninguna tag");
			mb.open();			
			return null;
		}
		String path=getPath(t[0]);
		//comprobamos si la tag existe en local
		DirectorioTag dirRaiz=navegador.getRaizDirTag();
		// A selected directory also fails here, since getTag finds no tag at its path.
		Tag tag=dirRaiz.getTag(path.split("/"));
		if(tag==null) {
			MessageBox mb=new MessageBox(parent.getShell(),0);
			mb.setMessage("No has seleccionado ninguna tag");
			mb.open();			
			return null;
		}

		
		
		return path;
	}
	
	/**
	 * Builds the scaling block as three five-cell rows: two fillers, PROCESO, a filler and SCADA;
	 * then a filler, X1, its text, Y1 and its text; then the same for X2 and Y2. x1 and y1 start
	 * at 0 and x2 and y2 at 1, the same minimums veriCamposBásicos enforces.
	 */
	private void ponEscala(Composite composite) {
		ponHueco(composite, "     ");
		ponHueco(composite, "     ");
		Label lblProceso=new Label(composite,SWT.RIGHT);
		lblProceso.setText(" PROCESO ");
		lblProceso.setBackground(Colores.cFondo);
		lblProceso.setForeground(Colores.cBlanco);
		GridData gD=new GridData();
		gD.horizontalAlignment=SWT.BEGINNING;
		lblProceso.setLayoutData(gD);
		
		ponHueco(composite, "     ");
		
		Label lblScada=new Label(composite,SWT.RIGHT);
		lblScada.setText(" SCADA ");
		lblScada.setBackground(Colores.cFondo);
		lblScada.setForeground(Colores.cBlanco);
		gD=new GridData();
		gD.horizontalAlignment=SWT.BEGINNING;
		lblScada.setLayoutData(gD);

		ponHueco(composite, "     ");
		
		Label lblX1=new Label(composite,SWT.RIGHT);
		lblX1.setText(" X1 ");
		gD=new GridData();
		gD.horizontalAlignment=GridData.END;
		gD.grabExcessHorizontalSpace=true;
		lblX1.setLayoutData(gD);
		
		Text txtX1_proceso=new Text(composite,SWT.LEFT | SWT.BORDER);
		txtX1_proceso.setText("0");
		gD=new GridData();
		gD.horizontalAlignment=SWT.FILL;
		gD.grabExcessHorizontalSpace=true;
		txtX1_proceso.setLayoutData(gD);
		// Empty fields turn red only as a visual cue; the value itself is checked by
		// veriNumeroMinimo when a tag is created.
		txtX1_proceso.addListener(SWT.KeyUp, (e)->{
			String valor=txtX1_proceso.getText();
			if(valor.length()<1) {
				txtX1_proceso.setBackground(Colores.cRojo);
			}else {
				txtX1_proceso.setBackground(Colores.cBlanco);
			}
			
		});
		camposDetalle.put("x1", txtX1_proceso);
		
		Label lblY1=new Label(composite,SWT.RIGHT);
		lblY1.setText(" Y1 ");
		lblY1.setForeground(Colores.cBlanco);
		gD=new GridData();
		gD.horizontalAlignment=GridData.END;
		gD.grabExcessHorizontalSpace=true;
		lblY1.setLayoutData(gD);
		
		Text txtY1_scada=new Text(composite,SWT.LEFT | SWT.BORDER);
		txtY1_scada.setText("0");
		gD=new GridData();
		gD.horizontalAlignment=SWT.FILL;
		gD.grabExcessHorizontalSpace=true;
		txtY1_scada.setLayoutData(gD);
		txtY1_scada.addListener(SWT.KeyUp, (e)->{
			String valor=txtY1_scada.getText();
			if(valor.length()<1) {
				txtY1_scada.setBackground(Colores.cRojo);
			}else {
				txtY1_scada.setBackground(Colores.cBlanco);
			}
		});
		
		camposDetalle.put("y1", txtY1_scada);
		


		ponHueco(composite, "     ");
		
		Label lblX2=new Label(composite,SWT.RIGHT);
		lblX2.setText(" X2 ");
		gD=new GridData();
		gD.horizontalAlignment=GridData.END;
		gD.grabExcessHorizontalSpace=true;
		lblX2.setLayoutData(gD);
		
		Text txtX2_proceso=new Text(composite,SWT.LEFT | SWT.BORDER);
		txtX2_proceso.setText("1");
		gD=new GridData();
		gD.horizontalAlignment=SWT.FILL;
		gD.grabExcessHorizontalSpace=true;
		txtX2_proceso.setLayoutData(gD);
		camposDetalle.put("x2", txtX2_proceso);
		txtX2_proceso.addListener(SWT.KeyUp, (e)->{
			String valor=txtX2_proceso.getText();
			if(valor.length()<1) {
				txtX2_proceso.setBackground(Colores.cRojo);
			}else {
				txtX2_proceso.setBackground(Colores.cBlanco);
			}
		});
		
		
		Label lblY2=new Label(composite,SWT.RIGHT);
		lblY2.setText(" Y2 ");
		gD=new GridData();
		gD.horizontalAlignment=GridData.END;
		gD.grabExcessHorizontalSpace=true;
		lblY2.setLayoutData(gD);
		
		Text txtY2_scada=new Text(composite,SWT.LEFT | SWT.BORDER);
		txtY2_scada.setText("1");
		gD=new GridData();
		gD.horizontalAlignment=SWT.FILL;
		gD.grabExcessHorizontalSpace=true;
		txtY2_scada.setLayoutData(gD);
		txtY2_scada.addListener(SWT.KeyUp, (e)->{
			String valor=txtY2_scada.getText();
			if(valor.length()<1) {
				txtY2_scada.setBackground(Colores.cRojo);
			}else {
				txtY2_scada.setBackground(Colores.cBlanco);
			}
		});
		camposDetalle.put("y2", txtY2_scada);	
		
	}
	/**
	 * Adds directly to detalleTag, the same composite createTablaDetalle passes in; this field has
	 * no validation.
	 */
	private void ponIndirecta(Composite composite) {
		Label lblIndirecta=new Label(detalleTag,SWT.RIGHT);
		lblIndirecta.setText(" TAG INDIRECTA ");
		GridData gD=new GridData();
		gD.horizontalAlignment=SWT.END;
		lblIndirecta.setLayoutData(gD);
		
		Text txtIndirecta=new Text(detalleTag,SWT.LEFT | SWT.BORDER);
		txtIndirecta.setText("");
		gD=new GridData();
		gD.horizontalAlignment=SWT.FILL;
		gD.grabExcessHorizontalSpace=true;
		txtIndirecta.setLayoutData(gD);
		camposDetalle.put("tag_indirecta", txtIndirecta);
		
	}
	/**
	 * On each key release a value that does not parse as a double is cut back to its longest
	 * leading prefix that parses as a long, and the caret moves to the end. Values such as 1.5 are
	 * kept; 1.5x becomes 1, because 1.5x, 1.5 and 1. all fail as integers before 1 succeeds.
	 */
	private void ponBit(Composite composite) {
		Label lblBit=new Label(composite,SWT.RIGHT);
		lblBit.setText(" BIT ");
		GridData gD=new GridData();
		gD.horizontalAlignment=SWT.END;
		lblBit.setLayoutData(gD);
		
		Text txtBit=new Text(composite,SWT.LEFT | SWT.BORDER);
		txtBit.setText("0");
		gD=new GridData();
		gD.horizontalAlignment=SWT.FILL;
		gD.grabExcessHorizontalSpace=true;
		txtBit.setLayoutData(gD);
		txtBit.addListener(SWT.KeyUp, (e)->{
			String valor=txtBit.getText();
			if(valor.length()<1) {
				txtBit.setBackground(Colores.cRojo);
			}else {
				txtBit.setBackground(Colores.cBlanco);
			}
			
			try {
				Double.valueOf(Double.parseDouble(valor));
			} catch (NumberFormatException ex) {
				txtBit.setText(""+recortaANumeroInteger(valor));
				txtBit.setSelection(txtBit.getText().length());
				if(txtBit.getText().length()<1) {
					txtBit.setBackground(Colores.cRojo);
				}
			}	
		});
		camposDetalle.put("numero_bit", txtBit);
	}
	
	/**
	 * Same key-release trimming as ponBit; the initial 1 matches the minimum veriCamposBásicos
	 * enforces for longitud.
	 */
	private void ponLongitud(Composite composite) {
		Label lblLongitud=new Label(composite,SWT.RIGHT);
		lblLongitud.setText(" LONGITUD ");
		GridData gD=new GridData();
		gD.horizontalAlignment=SWT.END;
		lblLongitud.setLayoutData(gD);
		
		Text txtLongitud=new Text(composite,SWT.LEFT | SWT.BORDER);
		txtLongitud.setText("1");
		gD=new GridData();
		gD.horizontalAlignment=SWT.FILL;
		gD.grabExcessHorizontalSpace=true;
		txtLongitud.setLayoutData(gD);
			
		txtLongitud.addListener(SWT.KeyUp, (e)->{
			String valor=txtLongitud.getText();
			if(valor.length()<1) {
				txtLongitud.setBackground(Colores.cRojo);
			}else {
				txtLongitud.setBackground(Colores.cBlanco);
			}
			
			try {
				Double.valueOf(Double.parseDouble(valor));
			} catch (NumberFormatException ex) {
				txtLongitud.setText(""+recortaANumeroInteger(valor));
				txtLongitud.setSelection(txtLongitud.getText().length());
				if(txtLongitud.getText().length()<1) {
					txtLongitud.setBackground(Colores.cRojo);
				}
			}	
		});
		camposDetalle.put("longitud", txtLongitud);
	}

	/**
	 * Same key-release trimming as ponBit, adding to detalleTag directly.
	 */
	private void ponPosicion(Composite composite) {
		Label lblPosicion=new Label(detalleTag,SWT.RIGHT);
		lblPosicion.setText(" POSICION ");
		GridData gD=new GridData();
		gD.horizontalAlignment=SWT.END;
		lblPosicion.setLayoutData(gD);
		
		Text txtPosicion=new Text(detalleTag,SWT.LEFT | SWT.BORDER);
		txtPosicion.setText("0");
		gD=new GridData();
		gD.horizontalAlignment=SWT.FILL;
		gD.grabExcessHorizontalSpace=true;
		txtPosicion.setLayoutData(gD);
		
		txtPosicion.addListener(SWT.KeyUp, (e)->{
			String valor=txtPosicion.getText();
			if(valor.length()<1) {
				txtPosicion.setBackground(Colores.cRojo);
			}else {
				txtPosicion.setBackground(Colores.cBlanco);
			}
			
			try {
				Double.valueOf(Double.parseDouble(valor));
			} catch (NumberFormatException ex) {
				txtPosicion.setText(""+recortaANumeroInteger(valor));
				txtPosicion.setSelection(txtPosicion.getText().length());
				if(txtPosicion.getText().length()<1) {
					txtPosicion.setBackground(Colores.cRojo);
				}
			}	
		});
		camposDetalle.put("posicion", txtPosicion);
	}

	/**
	 * Offers 18 type names from UtilTag, for indexes 0 to 17. The combo is editable, so its text
	 * may match no item; getPropertiesTagIndividual then falls back to a case-insensitive match,
	 * and cargaDetalleTag accepts either an index or a name.
	 */
	private void ponTipo(Composite composite) {
			Label lblTipo=new Label(detalleTag,SWT.RIGHT);
			lblTipo.setText(" TIPO DE DATOS ");
			GridData gD=new GridData();
			gD.horizontalAlignment=SWT.END;
			lblTipo.setLayoutData(gD);
			
			Combo cmbTipo=new Combo(detalleTag,SWT.NONE);
			for(int j=0;j<18 ;j++) {
				cmbTipo.add(UtilTag.getNombreTipoDato(j));
			}
			cmbTipo.select(0);
			gD=new GridData();
			gD.horizontalAlignment=SWT.FILL;
			gD.grabExcessHorizontalSpace=true;
			cmbTipo.setLayoutData(gD);
			camposDetalle.put("tipo", cmbTipo);
	}

	/**
	 * Besides adding the field, this resets the sync time to 0, which relies on lblfeUlSinc
	 * already existing from createToolBar.
	 */
	private void ponMemoria(Composite composite) {
		Label lblMemoria=new Label(detalleTag,SWT.RIGHT);
		lblMemoria.setText(" MEMORIA ");
		GridData gD=new GridData();
		gD.horizontalAlignment=SWT.END;
		lblMemoria.setLayoutData(gD);
		
		Text txtMemoria=new Text(detalleTag,SWT.LEFT | SWT.BORDER);
		txtMemoria.setText("M");
		gD=new GridData();
		gD.horizontalAlignment=SWT.FILL;
		gD.grabExcessHorizontalSpace=true;
		txtMemoria.setLayoutData(gD);
		txtMemoria.addListener(SWT.KeyUp, e->{
			if(txtMemoria.getText().length()<1) {
				txtMemoria.setBackground(Colores.cRojo);
			}else {
				txtMemoria.setBackground(Colores.cBlanco);
			}
		});
		camposDetalle.put("memoria", txtMemoria);
		setFeulSinc(0);
	}

	/**
	 * Two checkboxes stored as true or false by getPropertiesTagIndividual and read back by
	 * cargaDetalleTag.
	 */
	private void ponEscrituraEventos(Composite composite) {
		Button btnEscritura=new Button(detalleTag,SWT.CHECK |SWT.BORDER );
		btnEscritura.setText("ACTIVAR ESCRITURA");
		GridData gD=new GridData();
		gD.horizontalAlignment=SWT.END;
		btnEscritura.setLayoutData(gD);
		camposDetalle.put("HabilitarEscritura", btnEscritura);

		Button btnEvento=new Button(detalleTag,SWT.CHECK |SWT.BORDER );
		btnEvento.setText("ACTIVAR EVENTO");
		gD=new GridData();
		gD.horizontalAlignment=SWT.END;
		btnEvento.setLayoutData(gD);
		camposDetalle.put("HabilitarEvento", btnEvento);
		
	}

	/**
	 * Defaults to local; veriCamposBásicos later requires at least two characters.
	 */
	private void ponDispositivo(Composite composite) {
		Label lblDisp=new Label(composite,SWT.RIGHT);
		lblDisp.setText(" DISPOSITIVO ");
		GridData gD=new GridData();
		gD.horizontalAlignment=SWT.END;
		lblDisp.setLayoutData(gD);
		
		Text txtDisp=new Text(composite,SWT.LEFT | SWT.BORDER);
		txtDisp.setText("local");
		gD=new GridData();
		gD.horizontalAlignment=SWT.FILL;
		gD.grabExcessHorizontalSpace=true;
		txtDisp.addListener(SWT.KeyUp,e->{
			if(txtDisp.getText().length()<1) {
				txtDisp.setBackground(Colores.cRojo);
			}else {
				txtDisp.setBackground(Colores.cBlanco);
			}
		});		
		txtDisp.setLayoutData(gD);
		camposDetalle.put("dispositivo", txtDisp);
	}

	/**
	 * Registration row: enable checkbox, frequency label and text, and a unit combo with s, m and
	 * h, filling the cells after the caller's filler.
	 */
	private void ponRegistro(Composite composite) {
		Button btnOnReg=new Button(composite,SWT.CHECK |SWT.BORDER);
		GridData gD=new GridData();
		gD.horizontalAlignment=SWT.END;
		btnOnReg.setLayoutData(gD);
		btnOnReg.setText("Activar");
		camposDetalle.put("HabilitarRegistro", btnOnReg);
		
		Label lblDesc=new Label(composite,SWT.RIGHT);
		lblDesc.setText(" FRECUENCIA ");
		gD=new GridData();
		gD.horizontalAlignment=SWT.END;
		lblDesc.setLayoutData(gD);
		
		Text txtFre=new Text(composite,SWT.LEFT | SWT.BORDER);
		txtFre.setText("0");
		gD=new GridData();
		gD.horizontalAlignment=SWT.FILL;
		gD.grabExcessHorizontalSpace=true;
		txtFre.setLayoutData(gD);
		
		// Frequency accepts decimals, so an unparsable value is trimmed with the double version:
		// 2.5s becomes 2.5.
		txtFre.addListener(SWT.KeyUp, e->{
			
			String valor=txtFre.getText();
			if(valor.length()<1) {
				txtFre.setBackground(Colores.cRojo);
			}else {
				txtFre.setBackground(Colores.cBlanco);
			}
			
			try {
				Double.valueOf(Double.parseDouble(valor));
			} catch (NumberFormatException ex) {
				txtFre.setText(""+recortaANumeroDouble(valor));
				txtFre.setSelection(txtFre.getText().length());
				if(txtFre.getText().length()<1) {
					txtFre.setBackground(Colores.cRojo);
				}
			}	
			
		});
		camposDetalle.put("RegistroFrecuencia", txtFre);
		
		Combo cmbRegUds=new Combo(composite,SWT.NONE);
		cmbRegUds.add("s");
		cmbRegUds.add("m");
		cmbRegUds.add("h");
		cmbRegUds.select(0);
		camposDetalle.put("RegistroUnidades", cmbRegUds);
	}
	//cuando el usuario intenta poner valores inválidos para el servidor
	private String recortaANumeroDouble(String valor) {
		// Drops the last character until the rest parses as a double, returning empty text if
		// nothing does; 3.7e fails and becomes 3.7. Double.parseDouble also accepts forms such as
		// 2d or Infinity, which are kept unchanged. A null input returns empty text.
		String valorN=valor;
		
		while (valorN!=null) {
			if(valorN.isEmpty())return "";
			try {
				Double.valueOf(Double.parseDouble(valorN));
				return valorN;
			} catch (NumberFormatException e) {
				if(valorN.length()<=1)return "";
				valorN=valorN.substring(0, valorN.length()-1);
			}
		}
		return "";
	}
	//cuando el usuario intenta poner valores inválidos para el servidor
	private String recortaANumeroInteger(String valor) {
		// Same trimming with Long.parseLong, so decimals are cut too: 12.5 becomes 12 after 12.
		// fails; a lone minus sign becomes empty text.
		String valorN=valor;
		
		while (valorN!=null) {
			if(valorN.isEmpty())return "";
			try {
				Long.valueOf(Long.parseLong(valorN));
				return valorN;
			} catch (NumberFormatException e) {
				if(valorN.length()<=1)return "";
				valorN=valorN.substring(0, valorN.length()-1);
			}
		}
		return "";
	}

	/**
	 * Section title spanning all five grid columns, so it fills a row of its own; a header that
	 * follows a partial row starts a new one.
	 */
	private void ponCabeceraApartado(Composite composite, String texto) {
		Label lbl=new Label(detalleTag,SWT.LEFT);
		lbl.setText(texto);
		lbl.setBackground(Colores.cFondo);
		lbl.setForeground(Colores.cBlanco);
		GridData gD=new GridData(GridData.FILL_HORIZONTAL);
		gD.horizontalSpan=5;
		lbl.setLayoutData(gD);
	}

	/**
	 * The description text spans three columns after its label. The second key-release listener
	 * strips ::, %%, <, > and &, since :: and %% separate entries and keys in the create and
	 * modify payloads; typing a::b%%c leaves abc.
	 */
	private void ponDescripcion(Composite composite) {
		Label lblDesc=new Label(detalleTag,SWT.RIGHT);
		lblDesc.setText(" DESCRIPCION ");
		GridData gD=new GridData();
		gD.horizontalAlignment=SWT.END;
		lblDesc.setLayoutData(gD);
		
		Text txtDesc=new Text(detalleTag,SWT.LEFT | SWT.BORDER);
		txtDesc.setText("descripcion");
		gD=new GridData();
		gD.horizontalAlignment=SWT.FILL;
		gD.grabExcessHorizontalSpace=true;
		gD.horizontalSpan=3;
		txtDesc.setLayoutData(gD);
		
		txtDesc.addListener(SWT.KeyUp, e->{
			String valor=txtDesc.getText();
			if(valor.length()<1) {
				txtDesc.setBackground(Colores.cRojo);
			}else {
				txtDesc.setBackground(Colores.cBlanco);
			}
		});
		txtDesc.addListener(SWT.KeyUp, e->{
			String texto=txtDesc.getText();
			if(texto.contains("::")) {
				txtDesc.setText(texto=texto.replace("::", ""));
			}
			if(texto.contains("%%")) {
				txtDesc.setText(texto=texto.replace("%%", ""));
			}
			if(texto.contains("<")) {
				txtDesc.setText(texto=texto.replace("<", ""));
			}
			if(texto.contains(">")) {
				txtDesc.setText(texto=texto.replace(">", ""));
			}
			if(texto.contains("&")) {
				txtDesc.setText(texto=texto.replace("&", ""));
			}

		});
		camposDetalle.put("descripcion", txtDesc);
	}

	/**
	 * The log text spans three columns like the description but has no character filtering.
	 */
	private void ponLog(Composite composite) {
		Label lblLog=new Label(detalleTag,SWT.RIGHT);
		lblLog.setText(" LOG ");
		GridData gD=new GridData();
		gD.horizontalAlignment=SWT.END;
		lblLog.setLayoutData(gD);
		
		Text txtLog=new Text(detalleTag,SWT.LEFT | SWT.BORDER);
		txtLog.setText("log");
		gD=new GridData();
		gD.horizontalAlignment=SWT.FILL;
		gD.grabExcessHorizontalSpace=true;
		gD.horizontalSpan=3;
		txtLog.setLayoutData(gD);
		camposDetalle.put("log", txtLog);
		
	}

	/**
	 * Empty filler cell painted with the parent's background, used to pad grid rows.
	 */
	public void ponHueco(Composite composite, String espacios) {
		Label l=new Label(composite,SWT.NONE);
		l.setBackground(composite.getBackground());
		l.setText(espacios);
	}

	/**
	 * Directory field kept in lower case: each key release rewrites upper-case text and restores
	 * the caret, so Planta/L1 becomes planta/l1. Leaving the field clears text that does not match
	 * TagCSV.patrones[1].
	 */
	private void ponDirectorio(Composite composite) {
		Label lblDir=new Label(composite,SWT.RIGHT);
		lblDir.setText(" DIRECTORIO ");
		lblDir.setBackground(composite.getBackground());
		GridData gD=new GridData();
		gD.horizontalAlignment=SWT.END;
		lblDir.setLayoutData(gD);
		
		Text txtDir=new Text(composite,SWT.LEFT | SWT.BORDER);
		txtDir.setText("directorio");
		gD=new GridData();
		gD.horizontalAlignment=SWT.FILL;
		gD.grabExcessHorizontalSpace=true;
		txtDir.setLayoutData(gD);
		camposDetalle.put("directorio", txtDir);
		txtDir.addListener(SWT.FocusOut, e->{
			String valor=txtDir.getText();
			if(!valor.matches(TagCSV.patrones[1])) {
				txtDir.setText("");
			}
		});
		

		txtDir.addListener(SWT.KeyUp, e->{
			if(txtDir.getText().length()==0) {
				txtDir.setBackground(Colores.cRojo);
			}
			// The caret is saved first because setText moves it; it is put back after the rewrite.
			int pos=txtDir.getCaretPosition();
			String valor=txtDir.getText();
			
			String valorMy=valor.toLowerCase();
			
			//modificamos siempre el directorio para que esté en minúsculas
			if (!valor.equals(valorMy)) {
				txtDir.setText(valorMy);
				txtDir.setSelection(pos);		
				return;
			}
			
			if(valor.matches(TagCSV.patrones[1])) {
				txtDir.setBackground(Colores.cBlanco);				
			}else {
				txtDir.setBackground(Colores.cRojo);
			}
		
		});
	
	}

	/**
	 * Name field whose first letter is forced to upper case, so temp becomes Temp, with red or
	 * white showing whether it matches TagCSV.patrones[0]; leaving the field clears a name that
	 * does not match.
	 */
	private void ponNombre(Composite composite) {
		Label lblNombre=new Label(detalleTag,SWT.RIGHT);
		lblNombre.setText(" NOMBRE ");
		GridData gD=new GridData();
		gD.horizontalAlignment=SWT.END;
		lblNombre.setLayoutData(gD);
		
		Text txtNombre=new Text(detalleTag,SWT.LEFT | SWT.BORDER);
		txtNombre.setText("nombre");
		txtNombre.setToolTipText(TagCSV.mensajeError[0]);
		gD=new GridData();
		gD.horizontalAlignment=SWT.FILL;
		gD.grabExcessHorizontalSpace=true;
		txtNombre.setLayoutData(gD);
		camposDetalle.put("nombre", txtNombre);
		txtNombre.addListener(SWT.FocusOut, e->{
			String valor=txtNombre.getText();
			if(!valor.matches(TagCSV.patrones[0])) {
				txtNombre.setText("");
			}
		});
		

		txtNombre.addListener(SWT.KeyUp, e->{
			if(txtNombre.getText().length()==0) {
				txtNombre.setBackground(Colores.cRojo);
			}
			int pos=txtNombre.getCaretPosition();
			String valor=txtNombre.getText();
			// Blank text stops here, which also keeps substring(0, 1) away from an empty string.
			if(valor.isBlank() || valor.isEmpty())return;
			String valorMy=valor.substring(0, 1).toUpperCase()+valor.substring(1, valor.length());
			
			//modificamos siempre la tag para que empiece por mayuscula
			if (!valor.equals(valorMy)) {
				txtNombre.setText(valorMy);
				txtNombre.setSelection(pos);		
				return;
			}
			
			if(valor.matches(TagCSV.patrones[0])) {
				txtNombre.setBackground(Colores.cBlanco);				
			}else {
				txtNombre.setBackground(Colores.cRojo);
			}
		
		});
	
	}

	/**
	 * Popup menu on the tree with PATH (copy the item's path), ELIMINAR and DESCARGAR CSV;
	 * menuShown enables or disables them each time it opens.
	 */
	private void createMenus(Composite parent) {
		menu=new Menu(arbolTags.getShell(),SWT.POP_UP);
		miCopiaPath=new MenuItem(menu,SWT.PUSH);
		miCopiaPath.setText("PATH");
		miCopiaPath.addListener(SWT.Selection, e->{
			if(arbolTags.getSelection().length<=0)return;
			TreeItem item=arbolTags.getSelection()[0];
			String path=getPath(item);
			StringSelection selection=new StringSelection(path);
			// Copies through the AWT system clipboard, with the same StringSelection as content
			// and owner; the text is the root-relative path, such as planta/linea1/Temp.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
		});
		new MenuItem(menu,SWT.SEPARATOR);
		arbolTags.setMenu(menu);
		
		MenuItem mieliminar=new MenuItem(menu,SWT.PUSH);
		mieliminar.setText("ELIMINAR");
		mieliminar.addListener(SWT.Selection, e->listenerEliminaTag());
	
		new MenuItem(menu,SWT.SEPARATOR);
		
		MenuItem miDescargaCSV=new MenuItem(menu,SWT.PUSH);
		miDescargaCSV.setText("DESCARGAR CSV");
		miDescargaCSV.addListener(SWT.Selection, e->listenerDescargaCSV());
	
		/**
		 * desactivamos o activamos los campos sensibles del menu si procede
		 */
		menu.addMenuListener(new MenuAdapter() {			
			// When connected, delete and copy are enabled and CSV download is disabled only for a
			// selected tag that is not also a directory; with no selection the states stay as they
			// were. When disconnected, all three are disabled.
			@Override
			public void menuShown(MenuEvent e) {
				if(navegador.isConected()) {
					if(arbolTags.getSelection().length<=0)return;
					TreeItem i=arbolTags.getSelection()[0];
					DirectorioTag raizDir=navegador.getRaizDirTag();
					
					String path=getPath(i);
					DirectorioTag dSel=raizDir.getDirectorio(path);
					Tag tSel=raizDir.getTag(path);
					
					//si el seleccionado es una tag no se puede descargar csv
					if(dSel==null && tSel!=null ) {
						if(miDescargaCSV.isEnabled()) miDescargaCSV.setEnabled(false);
					}
						
					if(!mieliminar.isEnabled())mieliminar.setEnabled(true);
					
					if(!miCopiaPath.isEnabled())miCopiaPath.setEnabled(true);
				}else {
					if(mieliminar.isEnabled())mieliminar.setEnabled(false);
					if(miDescargaCSV.isEnabled())miDescargaCSV.setEnabled(false);	
					if(miCopiaPath.isEnabled())miCopiaPath.setEnabled(false);
					
				}

			}

			
			// Re-enables CSV download after each close, so a disable lasts for one showing only.
			@Override
			public void menuHidden(MenuEvent e) {
				miDescargaCSV.setEnabled(true);
			}
			
		});
	
	}

	/**
	 * Deletes the selected item, checking first for a tag and then for a directory. After
	 * confirmation it sends the request and at once removes the entry from the local model and the
	 * tree, without waiting for a reply; an item that is neither does nothing.
	 */
	private void listenerEliminaTag() {
		if(arbolTags.getSelection().length<=0)return;
		TreeItem i=arbolTags.getSelection()[0];
		String path=getPath(i);
		DirectorioTag dirRaiz=navegador.getRaizDirTag();
		Tag itTag=dirRaiz.getTag(path);
		/**
		 * el seleccionado es una tag
		 */
		if(itTag!=null) {
			/**
			 * Dar la orden al servidor de que ejecute la eliminacion de la tag
			 */
			MessageBox mb =new MessageBox(parent.getShell(),SWT.YES|SWT.NO);
					mb.setMessage("Quieres eliminar  la tag ("+path+")");
							
			int opcion=mb.open();
			if(opcion!=SWT.YES) return ;
			// The payload is the tag path bytes.
			ClienteSpgn c=navegador.getCliente();
			c.solicita(UtilSSH.opeEliminaTag, path.getBytes());
			/**
			 * eliminarla tambien de la tabla de tags actuales
			 */
			dirRaiz.eliminaTag(path);
			i.dispose();
			arbolTags.deselectAll();
			setTextoEstado("Eliminando la tag("+path+") ", Colores.cRojo);
			return ;
		}
		
		// Directory deletion covers its whole subtree, both in the request and in the tree.
		DirectorioTag itDir=dirRaiz.getDirectorio(path);
		if(itDir!=null) {
			/**
			 * Dar la orden al servidor de que ejecute la eliminacion del directorio y todo su contenido
			 */
			MessageBox mb =new MessageBox(parent.getShell(),SWT.YES|SWT.NO);
				mb.setMessage("Quieres eliminar el directorio  ("+path+") y todo su contenido");
			int opcion=mb.open();
			if(opcion!=SWT.YES) return ;			
			ClienteSpgn c=navegador.getCliente();
			c.solicita(UtilSSH.opeEliminaDir, path.getBytes());
			
			/**
			 * eliminarlo tambien de la tabla de tags actuales
			 */
			dirRaiz.eliminaDir(path);
			/**
			 * eliminar todo lo que contiene el directorio y borrar el directorio tambien de la jerarquia del editor
			 */
			eliminaItemRecursivamente(path);
			arbolTags.deselectAll();
			setTextoEstado("Eliminando el directorio ("+path+") ", Colores.cRojo);
			return ;
			
		}		
	}

	/**
	 * elimina recursivamente todos los items
	 * @param item
	 */
	private void eliminaItemRecursivamente(TreeItem item) {
		// Always takes child 0: disposing a child shifts the rest down, so the loop ends when none
		// remain. Children are removed before their parent.
		while (item.getItemCount()>0) {
			TreeItem itAct=item.getItem(0);
			eliminaItemRecursivamente(itAct);
		}
		/*
		 * si no tiene items se elimina
		 */
		item.dispose();	
	}
	
	/**
	 * elimina recursivamente todos los items
	 * @param path
	 */
	private void eliminaItemRecursivamente(String path) {
		// Looks the item up from the root by path and removes it with all its descendants.
		eliminaItemRecursivamente(getItemByPath(path));	
	}
	
	
	//toma los datos actuales de la ventana y los envia al servidor para que aplique esta configuracion
	private void solicitaCrearTag() {
		// Builds key%%value pairs joined by ::, such as nombre%%Temp::directorio%%planta.
		// Properties is a Hashtable, so pair order is unspecified and the receiver must not rely
		// on it.
		String datos="";
		boolean priIte=true;
        for (Map.Entry<Object, Object> param : propertiesActiva.entrySet()) {
        	if(!priIte) datos=datos+"::";        	
            datos=datos+param.getKey()+"%%"+param.getValue();
        	priIte=false;
        }
        ClienteSpgn cl = navegador.getCliente();
        cl.solicita(UtilSSH.opeCreaTag, datos.getBytes());
	}
	
	/**
	 * toma todos los datos de la ventana y los pone como modificar
	 * @param path
	 */
	private void solicitaModificarTag(String path) {
		// The payload starts with the original tag path, then ::key%%value for each property, such
		// as planta/Temp::nombre%%Temp2.
		String datos=path;
        for (Map.Entry<Object, Object> param : propertiesActiva.entrySet()) {
        	datos=datos+"::"+param.getKey()+"%%"+param.getValue();
        }
        ClienteSpgn cl = navegador.getCliente();
        cl.solicita(UtilSSH.opeModificaTag, datos.getBytes());
		
	}
	
	/**
	 * Sets an image on a Button or ToolItem and ties its disposal to the widget; any other widget
	 * type only prints a stack trace.
	 */
	void setImage(Widget w,Image imagen) {
		if(w instanceof Button) {
			Button b=(Button)w;
			b.setImage(imagen);
			b.addDisposeListener(e->{
				b.getImage().dispose();
			});	
		}else if(w instanceof ToolItem) {
			ToolItem b=(ToolItem)w;
			b.setImage(imagen);
			b.addDisposeListener(e->{
				b.getImage().dispose();
			});
		}else try {
			throw new ClassNotFoundException();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Top toolbar: refresh, search button, search text, status label and sync label. The search
	 * text and both labels sit in separator items, whose widths of 100, 300 and 200 pixels fix
	 * their space.
	 */
	private void createToolBar(Composite parent) {
		tb=new ToolBar(parent,SWT.WRAP);
		tb.setBounds(0, 0, parent.getBounds().width, 20);
		
		btnActualizar=new ToolItem(tb, SWT.PUSH|SWT.FLAT);
		Image imagen=	getImage(display, "/icons/spgn/png/actualizarRojo.png16x16.png");
		btnActualizar.setToolTipText("REFRESCAR");
		btnActualizar.setImage(imagen);
		
		btnActualizar.addListener(SWT.Selection, e->{
			if(getNavegador()==null) {
				setNavegador(null);
			}
			if(navegador!=null && !navegador.isConected()) { 
				msgNoConectado();
				return ;
			}
			/**
			 * la sincronizacion se hace en un hilo aparte
			 */
			Thread tr=new Thread() {
				@Override
				public void run() {
					// Runs off the UI thread, so listenerSincronizaTags touches no widgets; it
					// only sends requests through the client.
					listenerSincronizaTags();
				}
			};
			tr.start();  
		});	
		btnActualizar.addDisposeListener(e->btnActualizar.getImage().dispose());

		
		btnBuscar=new ToolItem(tb, SWT.PUSH);
		btnBuscar.setToolTipText("BUSCAR , escribe al menos tres caracteres");
		imagen=getImage(display, "/icons/spgn/png/fondos/embudo16x16.png");
		btnBuscar.setImage(imagen);
		btnBuscar.addDisposeListener(e->btnBuscar.getImage().dispose());
		btnBuscar.addListener(SWT.Selection, e->listenerBuscaTag());
		
		ToolItem sep=new ToolItem(tb, SWT.SEPARATOR);
		sep.setWidth(100);		
		txtBuscar =new Text(tb, SWT.LEFT);
		txtBuscar.setText("");
		sep.setControl(txtBuscar);
		
		txtBuscar.addListener(SWT.KeyDown, e->{
			// Both Enter keys start the search.
			if(e.keyCode==SWT.CR || e.keyCode==SWT.KEYPAD_CR) {
				listenerBuscaTag();
			}
		});
		
		lblEstado=new Label(tb, SWT.NONE);
		lblEstado.setText("");
		lblfeUlSinc=new Label(tb,SWT.NONE);
		// cada etiqueta va en su propio elemento de la barra, como el campo de busqueda
		ToolItem itemEstado=new ToolItem(tb, SWT.SEPARATOR);
		itemEstado.setWidth(300);
		itemEstado.setControl(lblEstado);
		ToolItem itemSinc=new ToolItem(tb, SWT.SEPARATOR);
		itemSinc.setWidth(200);
		itemSinc.setControl(lblfeUlSinc);
	
		tb.addListener(SWT.Resize, e->{});
		
	}
	
	/**
	 * Search flow: empty text clears the highlights; fewer than three characters shows a message
	 * and collapses the tree; otherwise everything is collapsed, matches are highlighted and
	 * revealed, and their count is reported.
	 */
	private void listenerBuscaTag() {
		String txtB=txtBuscar.getText();
		TreeItem tRaiz=getRaiz();
		//si no hay nada introducido pues quita todo el color rojo si hubiera
		if(txtB.length()<=0) {
			cambiaColorRecursivamente(tRaiz,Colores.cBlanco);
			return;
		}
		if(txtB.length()<3) {
			MessageBox mb=new MessageBox(parent.getShell(), 0);
			mb.setMessage("Escribe al menos tres caracteres para buscar");
			mb.open();	
			contraeItemsRecursivamente(tRaiz);
			return;
		}

		/*
		 * buscamos en todo el arbol, tambien en los hijos de cada directorio
		 */
		int encontradas=0;
		// Collapsing first means only branches leading to this search's matches end up expanded.
		contraeItemsRecursivamente(tRaiz);

		encontradas+=buscaRecursivamente(tRaiz,txtB );
				
		MessageBox mb=new MessageBox(parent.getShell(),0);
		if(encontradas>0) {
			mb.setMessage("se han encontrado "+encontradas+" coincidencias");
		} else {
			mb.setMessage("No se han encontrado coincidencias");
		}
		mb.open();
		
	}

	/**
	 * Item 0 is the / root created in createPartControl; null once the tree is disposed.
	 */
	public TreeItem getRaiz() {
		if(!arbolTags.isDisposed()) {
			return arbolTags.getItem(0);
		}
		return null;
	}

	/**
	 * Depth-first over the children of t, t itself not tested. A child matches when its name
	 * (column 0) or device (column 4) contains the text, ignoring case; an empty device falls back
	 * to the name. Matches get a red column 0 and expanded ancestors, others are reset to white.
	 * Directories count too: searching lin with only linea1 and linea2 matching returns 2.
	 */
	private int buscaRecursivamente(TreeItem t, String txtB) {
		int encontradas=0;
		/*
		 * si no hay más hijos salir
		 */
		TreeItem[] hijos=t.getItems();
		if(hijos.length<=0)return 0;
		for(int i=0;i<hijos.length;i++) {
			encontradas+=buscaRecursivamente(hijos[i], txtB);
			String txItem=hijos[i].getText().toLowerCase();
			String txtDisp=hijos[i].getText(4).toLowerCase();
			if(txtDisp==null || txtDisp.isBlank() || txtDisp.isEmpty()) txtDisp=txItem;
			
			String txBs=txtB.toLowerCase();
				if(txItem.contains(txBs) || txtDisp.contains(txBs)) {
					hijos[i].setBackground(0,Colores.cRojo);
					expandeHaciaAtras(hijos[i]);
					encontradas++;
				}else { 
					hijos[i].setBackground(0, Colores.cBlanco);
				}	
		}
		return encontradas;
	}
	
	/**
	 * encontrada una tag se expande hasta donde su padre
	 */
	private void expandeHaciaAtras(TreeItem t) {
		// Recurses up to the top first and expands on the way back, from the root down to the
		// direct parent; the matched item itself is not expanded.
		TreeItem tP=t.getParentItem();
		if(tP==null)return;
		expandeHaciaAtras(tP);
		tP.setExpanded(true);		
	}


	
	
	/**
	 * cambia el color de todos los descendientes de t.
	 * @param t : item cuyos descendientes se colorean
	 * @param c : color a aplicar
	 */
	public void cambiaColorRecursivamente(TreeItem t,Color c) {
		// Sets both the row and the column 0 background because search colours column 0 only, and
		// in SWT a cell background takes precedence over the row's.
		TreeItem[] hijos=t.getItems();
		if(hijos.length<=0)return ;
		for(int i=0;i<hijos.length;i++) {
			hijos[i].setBackground(c);
			hijos[i].setBackground(0, c);
			cambiaColorRecursivamente(hijos[i],c);	
		}
	}
	/**
	 * contrae todos los items bajo el item pedido
	 * @param t
	 */
	public void contraeItemsRecursivamente(TreeItem t) {
		// Children are collapsed before their parent; t itself stays expanded, so the root keeps
		// its first level visible.
		TreeItem[] hijos=t.getItems();
		if(hijos.length<=0)return ;
		for(int i=0;i<hijos.length;i++) {
			contraeItemsRecursivamente(hijos[i]);
			hijos[i].setExpanded(false);
		}
		
	}

	
	@Override
	public void setFocus() {
			
	}
	
	/**
	 * solicita al servidor la última actualizacion de las tags
	 */
	public void listenerSincronizaTags() {
		// Runs on a background thread started by the refresh button. It needs navegador set and
		// its local root connected, then asks for the directory list before the tag list, both
		// with no payload. It does not update feulSinc; that happens only when setFeulSinc is
		// called.
		if(navegador==null) {
			setNavegador(null);
		}
		Directorio d=navegador.getRaizLocal();
		if(!d.isConectado()) return;
		
		//recuperamos del servidor las tags
		ClienteSpgn cl=navegador.getCliente();
		cl.solicita(UtilSSH.opeListaDirectoriosTags,null);
		cl.solicita(UtilSSH.opeListaTags, null);
		
	}

	public VistaNavegador getNavegador() {
		return navegador;
	}

	/**
	 * Must be called before the user interacts with the editor, since the tree, menu and button
	 * handlers use navegador without a null check.
	 */
	public void setNavegador(VistaNavegador navegador) {
		this.navegador = navegador;
	
		
	}
	/**
	 * crea un item tag a partir del padre; solo se crean los items del path que todavia no existen,
	 * recorriendo recursivamente los que ya existen
	 * ejemplo:
	 * raiz:
	 *		subdirectorio1
	 * 			subdirectorio12
	 *
	 * 		se quiere crear el siguiente cuadro
	 * 			/subdir1,subdir12,subdir13"el nuevo", subdir14"el nuevo"
	 * 
	 * 		creara solo los items nuevos: subdir13 y subdir14
	 * @param parent : item padre al cual se quiere anyadir  el path
	 * @param path : path con el que se quiere actualizar el tree
	 * @param tipo
	 * @return : el item final si ya existia o si es el unico creado, null en otro caso
	 */
	public TreeItem creaItemTag(TreeItem parent,String[] path,int tipo) {
		// Returns the item for the last path element, found or newly created, and null only for a
		// null parent or an exception such as an empty path. Existing items are matched by exact
		// text and reused; missing ones are inserted at their sorted position. For a root holding
		// planta/linea1 and path [planta, linea1, Temp], planta and linea1 are reused and only
		// Temp is created. tipo is passed down unchanged.
		int posicion;
		try {
			if(parent==null)return null;
			for(TreeItem t:parent.getItems()) {
				if(t.getText().equals(path[0])) {
					if(path.length==1) {
						return t;
					}
					return creaItemTag(t,Arrays. copyOfRange(path, 1, path.length),tipo);
				}
			}

			if(path.length==1) {
				posicion=getPosicionInsertar(path[0], parent);
				TreeItem t=new TreeItem(parent,SWT.NONE,posicion);					
				t.setText(path[0]);
				return t;
			}else {
				/*
				 * se crea el item path[0]
				 * se realiza una actualizacion desde el 1
				 */
				posicion=getPosicionInsertar(path[0],parent);

				TreeItem t=new TreeItem(parent,SWT.NONE,posicion);
				t.setText(path[0]);
				return creaItemTag(t, Arrays. copyOfRange(path, 1, path.length),tipo);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * obtiene la posicion donde se debe de coloar al item
	 * @param nombre : el nombre del item a insertar
	 * @param parent : donde se quiere insertar
	 * @return
	 */
	private int getPosicionInsertar(String nombre,TreeItem parent) {
		// Index of the first child that sorts after nombre ignoring case, or the end: with
		// children alfa and Gamma, beta goes at 1; an equal name goes after its match.
		String actual;
		for(int i=0;i<parent.getItemCount();i++) {
			actual=parent.getItem(i).getText();
			//si el item actual es mayor que el insertado se inserta aqui
			if(actual.compareToIgnoreCase(nombre)>0) {
				return i;
			}
		}
		return parent.getItemCount();
	}

	/**
	 * Establece la imagen correspondiente al item por su tipo
	 * @param tipo : 0 directorio, 1 tag
	 * @param display
	 * @param fiabilidad
	 * @return
	 */
	protected Image getImagenByTipo(int tipo, Display display,int fiabilidad) {		
		// Returns cached images: tipo 0 is a directory, 1 a tag, and reliability of 90 or more
		// gives the normal icon, below 90 the warning icon. Any other tipo, or a failure loading
		// an image, returns the question-mark icon instead; a disposed display returns null.
		if (display.isDisposed()) return null;
		try {
		switch (tipo) {
		case 0:
			if(fiabilidad>=90) {
				if(imgDir==null)imgDir=new Image(display,this.getClass().getResourceAsStream("/icons/spgn/treemodulos/directorio16x16.png"));
				return imgDir;				
			}else {
				if(imgDirAviso==null)imgDirAviso=new Image(display,this.getClass().getResourceAsStream("/icons/spgn/treeTag/directorioAviso16x16.png"));
				return imgDirAviso;
			}
		case 1:
			if(fiabilidad>=90) {
				if(imgTag==null)	imgTag=new Image(display,this.getClass().getResourceAsStream("/icons/spgn/treeTag/TagPlc16x16.png"));
				return imgTag;
			}else {
				if(imgTagAviso==null)	imgTagAviso=new Image(display,this.getClass().getResourceAsStream("/icons/spgn/treeTag/TagPlcAviso16x16.png"));
				return imgTagAviso;
			}
			default:
				throw new IllegalArgumentException("Unexpected value: " + tipo);
		}
		}catch(Exception e) {
			System.err.println("getImagenByTipo  --> "+e.getMessage());
			if(imgInterrogante==null)imgInterrogante=new Image(display,this.getClass().getResourceAsStream("/icons/spgn/treeTag/interrogante16x16.png"));
			return imgInterrogante;
		}
		
	}
	/**
	 * Searches from the root item, so the path must be root-relative.
	 */
	private TreeItem getItemByPath(String path) {
		return getItemByPath(path, arbolTags.getItem(0));
	}
	
	private TreeItem getItemByPath(String path, TreeItem dir) {
		return getItemByPath(path.split("/"), dir);
	}
	
	/**
	 * @param dir : la raiz desde donde se busca
	 * @return
	 */
	private TreeItem getItemByPath(String[] path,TreeItem dir) {
		// Matches each element exactly against column 0 of the children; a leading / would produce
		// an empty first element and no match. Returns null for a missing element or an empty
		// path.
		if(path==null || path.length<=0)return null;
		TreeItem ti;
		for(int i=0;i<dir.getItemCount();i++) {
			ti=dir.getItem(i);
			if(ti!=null && ti.getText(0).equals(path[0])) {
				if(path.length==1)return ti;
				return getItemByPath(Arrays. copyOfRange(path, 1, path.length), ti);
			}
		}
		return null;
	}

	/**
	 * devuelve path del item que se pide, en formato  a/b/c/d/nombre sin la raiz, viene el nombre del propio item incluido
	 */
	private String getPath(TreeItem ti) {
		// Builds the root-relative path by prepending each ancestor's name except the root's. For
		// Temp under planta/linea1: Temp, then linea1/Temp, then planta/linea1/Temp, with the root
		// / skipped. The root item alone returns /, and null returns empty text.
		if(ti==null)return "";
		try {
			TreeItem parent=ti.getParentItem();
			String resultado=ti.getText();
			while (parent!=null) {
				TreeItem parentAnt=parent;
				parent=parent.getParentItem();
				if(parent!=null)resultado=parentAnt.getText()+"/"+resultado;
			}
			return resultado;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Parses the reliability text, updates the tag's icon and warning flag (85 gives the warning
	 * icon and aviso true), then refreshes the icons of its parent directories. Non-numeric text
	 * only prints a stack trace and changes nothing.
	 */
	public void setFiablidad(TreeItem iTag,Tag tag,String fiabilidad) {
		try {
		int fi=Integer.parseInt(fiabilidad);
		if(fi>=90){
				iTag.setImage(getImagenByTipo(1,iTag.getDisplay(),fi));
				tag.setAviso(false);
		}else {
				iTag.setImage(getImagenByTipo(1,iTag.getDisplay(),fi));
				tag.setAviso(true);
		}
				
		// Stops when the item has no parent item or the tag has no model parent, keeping the tree
		// walk and the model walk in step.
		TreeItem tParent=iTag.getParentItem();
		if(tParent==null)return;
		DirectorioTag dParent=tag.getParent();
		if(dParent==null)return;
		setFiablidadDirectorio(tParent,dParent);
		
		}catch(NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * pone la imagen del directorio en modo aviso si el directorio está en modo aviso, y repite con sus padres
	 * @param iDir :
	 * @param dDir :
	 * @return : true si se ha realizado todo sin problemas
	 */
	private boolean setFiablidadDirectorio(TreeItem iDir,DirectorioTag dDir) {
		// Walks the tree items and the model directories upward in parallel, setting each
		// directory icon from the directory's own isAviso flag, mapped to reliability 0 or 100 for
		// getImagenByTipo. Returns false if an exception interrupts the walk.
		try {
			if(iDir==null || dDir==null)return true;
			boolean resultado=false;
			resultado|=dDir.isAviso();
			int fiabilidad=100;
			if(resultado)fiabilidad=0;
				iDir.setImage(getImagenByTipo(0, iDir.getDisplay(),fiabilidad));
			TreeItem tParent=iDir.getParentItem();
			if(tParent==null)return true;
			DirectorioTag dParent=dDir.getParent();
			if(dParent==null)return true;
			setFiablidadDirectorio(tParent,dParent);
		}catch (Exception e) {
			System.err.println("Ha ocurrido un error con el dipose ");
			return false;
		}
		return true;
	} 
	/**
	 * Fills the form from a tag and makes its Properties the active set. Text values are set as is
	 * with a white background; Combo values are tried as an index and otherwise looked up by name;
	 * Buttons are checked when the value equals true, ignoring case and surrounding spaces. Keys
	 * with no widget are ignored.
	 */
	public void cargaDetalleTag(Tag t) {
		propertiesActiva=t.getProperties();
		for (Map.Entry<Object, Object> param : propertiesActiva.entrySet()) {
            String key=(String) param.getKey();
            String valor=(String)param.getValue();
            Widget w=camposDetalle.get(key);
            if( w instanceof Text) {
            	((Text)w).setBackground(Colores.cBlanco);
            	((Text)w).setText(valor);
            }else if(w instanceof Combo) {
            	// A name not in the list gives indexOf -1, which SWT's select ignores, leaving the
            	// previous choice.
            	try {
            		((Combo)w).select(Integer.parseInt(valor));
            	} catch (NumberFormatException ex) {
            		((Combo)w).select(((Combo)w).indexOf(valor));
            	}
            }else if(w instanceof Button) {
            	boolean b=false;
            	if(valor.trim().equalsIgnoreCase("true")) b=true;
            	((Button)w).setSelection(b);
            }
        }
		
	}
	/**
	 * obtiene los datos de la ventana en pantalla calculados por el usuario en propiedades activa
	 * tambien si alguno no tiene valor se deja vacio "error"
	 */
	private void getPropertiesTagIndividual() {
		// Two passes: first each existing key is blanked and then refilled from its widget, so a
		// key with no widget ends up as empty text; then every widget writes its value, adding
		// keys the properties lacked. Putting existing keys while iterating keySet does not change
		// its structure, so the iterator stays valid. Finally any entry with an empty key is
		// removed.
		for(Iterator<Object> keys=propertiesActiva.keySet().iterator();keys.hasNext();) {    
			String key=(String)keys.next();
			propertiesActiva.put(key, "");//se mete un valor para que si la clave existe pero no nos ha podido devolver un valor nos da base
        	Widget w=camposDetalle.get(key);
	    	if( w instanceof Text) {
	        	propertiesActiva.put(key, ((Text)w).getText());
	        }else if(w instanceof Combo) {
	        	// An editable combo whose text is no item: a case-insensitive match stores the
	        	// item's own spelling (H becomes h); otherwise the value from before is kept.
	        	try {
	        		int indice=((Combo)w).getSelectionIndex();
	        		if(indice>-1) {
	        			propertiesActiva.put(key,((Combo)w).getItem(indice));
	        		}else {
	        			Combo cmb=((Combo)w);
	        			String texto=cmb.getText();
	        			System.err.println("El texto del combo es "+texto);
	        			String textos []=cmb.getItems();
	        			for(int i=0;i<textos.length;i++) {
	        				if(textos[i].equalsIgnoreCase(texto)) {
	        					propertiesActiva.put(key, cmb.getItem(i));
	        				}
	        			}
	        		}
	        	}catch(Exception e) {
	        		e.printStackTrace();
	        	}

	        }else if(w instanceof Button) {
	        	if(((Button)w).getSelection()) {
	        		propertiesActiva.put(key, "true");
	        	}else {
	        		propertiesActiva.put(key, "false");
	        	}
	        }
		}
		for(Iterator<String> keysCampos=camposDetalle.keySet().iterator();keysCampos.hasNext();) {
			String key=keysCampos.next();
        	Widget w=camposDetalle.get(key);
	    	if( w instanceof Text) {
	        	propertiesActiva.put(key, ((Text)w).getText());
	        }else if(w instanceof Combo) {
	        	try {
	        		int indice=((Combo)w).getSelectionIndex();
	        		if(indice>-1) {
	        			propertiesActiva.put(key,((Combo)w).getItem(indice));
	        		}else {
	        			Combo cmb=((Combo)w);
	        			String texto=cmb.getText();
	        			System.err.println("El texto del combo es "+texto);
	        			String textos []=cmb.getItems();
	        			for(int i=0;i<textos.length;i++) {
	        				if(textos[i].equalsIgnoreCase(texto)) {
	        					propertiesActiva.put(key, cmb.getItem(i));
	        				}
	        			}
	        		}
	        	}catch(Exception e) {
	        		e.printStackTrace();
	        	}

	        }else if(w instanceof Button) {
	        	if(((Button)w).getSelection()) {
	        		propertiesActiva.put(key, "true");
	        	}else {
	        		propertiesActiva.put(key, "false");
	        	}
	        }
		}
		propertiesActiva.remove("");
	}

	/**
	 * Stores the sync time and shows it as day/month/year hour:minute:second without zero padding,
	 * so 7 minutes shows as 7; the month gets 1 added because Calendar months start at 0. Must run
	 * on the UI thread because it sets a label, and returns at once if that label is disposed.
	 */
	public void setFeulSinc(long time) {
		String fecha="";
		if(this.lblfeUlSinc.isDisposed())return;
		if(feulSinc==null) feulSinc=new GregorianCalendar();	
		feulSinc.setTimeInMillis(time);
		fecha="sincronizado ("+feulSinc.get(GregorianCalendar.DAY_OF_MONTH)+"/"+(feulSinc.get(GregorianCalendar.MONTH)+1)+"/"+
					feulSinc.get(GregorianCalendar.YEAR)+
					"  "+feulSinc.get(GregorianCalendar.HOUR_OF_DAY)+":"+feulSinc.get(GregorianCalendar.MINUTE)+
					":"+feulSinc.get(GregorianCalendar.SECOND)+")";
		this.lblfeUlSinc.setText(fecha);
	}
	/**
	 * A null colour keeps the current colour and null text keeps the current text; the red status
	 * texts set after requests stay until replaced.
	 */
	public void setTextoEstado(String txt,Color color) {
		if(color!=null) {
			lblEstado.setForeground(color);
		}
		if(txt!=null) {
			lblEstado.setText(txt);
		}
	}	
}
