/*
 * An Eclipse editor part that shows a server's tag hierarchy as an SWT tree and edits single tags
 * through a form panel below it. Every change is sent as a byte-coded request through the
 * VistaNavegador's ClienteSpgn: writing a value, creating, modifying, deleting, bulk CSV upload
 * and CSV download, with the payload joined by "::" and "%%" separators. The navegador must be set
 * before any handler runs, and createPartControl must build the toolbar before the form because
 * the form's setup writes the sync label. The fields feulSinc, camposDetalle and propertiesActiva
 * are shared between form building, validation and request building. Tree items are matched to the
 * DirectorioTag model by slash-separated paths from getPath, which leave out the root "/" item.
 */
package velvalix.editors.tags;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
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
import spgn.pgn.util.csv.TagCSV;

import velvalix.clientes.Tags.UtilTag;
import velvalix.colores.Colores;
import velvalix.editors.modulos.Directorio;
import velvalix.estado.Estado;
import velvalix.utilidades.UtilArray;
import velvalix.view.VistaNavegador;

/**
 * Editor whose tree holds one root item "/" with directories and tags beneath it in five columns
 * (path, tipo, fiable, valor, dispositivo); items are located again later only by the text of
 * their first column.
 */
public class EditorTagsBckup2025_04_01 extends EditorPart {

	/**
	 * The tag tree; item 0 is always the "/" root, which getRaiz and getItemByPath rely on.
	 */
	Tree arbolTags;
	Display display;
	private ToolBar tb;
	/**
	 * Background shared by the side toolbar and the form labels, so each form row blends with the
	 * panel behind it.
	 */
	Color colorFondoTag = Colores.cAzulOlombino;

	/**
	 * Time of the last synchronisation; veriFeUltSin compares it with the clock before create or
	 * modify is allowed.
	 */
	GregorianCalendar feulSinc = new GregorianCalendar();
	private Label lblfeUlSinc;
	DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
	private VistaNavegador navegador;
	private Menu menu;
	private MenuItem miCopiaPath;
	private Composite detalleTag;
	private SashForm compGen;
	Composite  parent;
	/**
	 * Maps each form widget to the property name it edits; the keys must match the names in a
	 * tag's Properties, because cargaDetalleTag and getPropertiesTagIndividual pair widgets and
	 * properties only by these keys.
	 */
	Hashtable<String, Widget> camposDetalle=new Hashtable<>();
	/**
	 * Property set currently being edited; it is filled from the form before create or modify and
	 * then serialised into the request payload.
	 */
	private Properties propertiesActiva = new Properties();
	private Label lblEstado;
	private ToolItem btnActualizar;
	private ToolItem btnBuscar;
	/**
	 * Tree icons created lazily by getImagenByTipo and reused by every item; they are owned here
	 * and released in dispose.
	 */
	private Image imgDir;
	private Image imgDirAviso;
	private Image imgTag;
	private Image imgTagAviso;
	private Image imgInterrogante;
	private Image imgDesCSV;
	/**
	 * Starting folder for the CSV file dialog; when null or empty, the dialog opens in the user's
	 * home directory instead.
	 */
	private String ultimoDirUsado=null;

	private Text txtBuscar;

	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void dispose() {
		// Each cached icon is checked for null and for being disposed already, because
		// getImagenByTipo creates only the images it needed.
		if ((imgDir!=null) && ( imgDir.isDisposed()==false)) {
			imgDir.dispose();
		}
		if ((imgDirAviso!=null) && ( imgDirAviso.isDisposed()==false)) {
			imgDirAviso.dispose();
		}
		if ((imgTag!=null) && ( imgTag.isDisposed()==false)) {
			imgTag.dispose();
		}
		if ((imgTagAviso!=null) && ( imgTagAviso.isDisposed()==false)) {
			imgTagAviso.dispose();
		}

		if ((imgInterrogante!=null) && ( imgInterrogante.isDisposed()==false)) {
			imgInterrogante.dispose();
		}
		if ((imgDesCSV!=null) && ( imgDesCSV.isDisposed()==false)) {
			imgDesCSV.dispose();
		}
		// After releasing the images, the editor asks the active workbench page to close it
		// without prompting to save.
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		page.closeEditor(this, false);
		
	}

	public void doSaveAs() {
	}

	/* (non-Javadoc)
	 * Method declared on IEditorPart
	 */
	public void init(IEditorSite site, IEditorInput input)
	throws PartInitException {
		// The editor input is stored as given; nothing in this class reads it back.
		setSite(site);
		setInput(input);

	}

	/**
	 * Changes go to the server as soon as they are confirmed, so the workbench never sees unsaved
	 * state and doSave has nothing to do.
	 */
	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	public void createPartControl(Composite parent) {
		this.parent=parent;
		// With a null layout, every child is placed by hand in the resize listener below.
		parent.setLayout(null);
		// The toolbar is built first, so lblfeUlSinc already exists when the form's ponMemoria
		// calls setFeulSinc.
		createToolBar(parent);
		
		display= parent.getDisplay();
		// Vertical sash with the tree on top and the detail panel below it.
		compGen=new SashForm(parent,SWT.VERTICAL);
		compGen.setLayout(new FillLayout (SWT.VERTICAL));
		arbolTags=new Tree(compGen ,SWT.FULL_SELECTION|SWT.BORDER);
		arbolTags.setHeaderVisible(true);

		GridData gd1 =new GridData();
		gd1.grabExcessVerticalSpace=true;
		gd1.minimumHeight=500;
		arbolTags.setLayoutData(gd1);
		// Column indices matter: getText(3) is read as the current value on double click, and
		// getText(4) is read as the device during search.
		final TreeColumn t = new TreeColumn(arbolTags, SWT.LEFT ); 
		t.setWidth (300);
		t.setResizable (true);
		t.setText("Path");

		final TreeColumn t2 = new TreeColumn(arbolTags, SWT.LEFT ); 
		t2.setWidth (50);
		t2.setResizable (true);
		t2.setText("tipo");

		final TreeColumn t3 = new TreeColumn(arbolTags, SWT.LEFT ); 
		t3.setWidth (50);
		t3.setResizable (true);
		t3.setText("fiable");


		final TreeColumn t4 = new TreeColumn(arbolTags, SWT.LEFT ); 
		t4.setWidth (300);
		t4.setResizable (true);
		t4.setText("valor");

		final TreeColumn t5 = new TreeColumn(arbolTags, SWT.LEFT ); 
		t5.setWidth (300);
		t5.setResizable (true);
		t5.setText("dispositivo");
		arbolTags.setHeaderBackground(Colores.cAzulCeleste);

		// The single root item; getPath leaves its text out, so children produce paths like
		// "planta/bomba" with no leading slash.
		TreeItem tItRaiz = new TreeItem(arbolTags, SWT.NONE);
		tItRaiz.setText("/");
		if (imgDir==null) {
			imgDir= new Image(display,this.getClass().getResourceAsStream("/icons/spgn/treemodulos/directorio16x16.png"));
		}

		tItRaiz.setImage(imgDir);


		// The menu needs arbolTags to exist, and createTablaDetalle fills camposDetalle, which
		// limpiaDetalle and the mouse handlers cast from.
		createMenus(parent);
		createTablaDetalle(compGen);

		// On each resize the toolbar gets the top 20 pixels and the sash starts at y = 25; for a
		// 800x600 parent the sash is set to 800x575.
		parent.addListener(SWT.Resize, e ->{
			compGen.setBounds(0, 25, parent.getBounds().width, parent.getBounds().height-25);
			tb.setBounds(0,0,parent.getBounds().width, 20);
		});

		arbolTags.addListener(SWT.Expand, e -> 
		{
			TreeItem ti =(TreeItem) e.item;
			if (ti==null) return;	
			}
		);
		arbolTags.addListener(SWT.Collapse, e -> 
		{
		}
		);

		// A click first checks the connection, then resolves the selected item against the model:
		// a directory only shows its path in the form, while a left click on a tag asks the server
		// for that tag's detail.
		arbolTags.addListener(SWT.MouseUp, e -> 
		{
			if ( navegador.isConected()==false) {
				msgNoConectado();
				return;
			}
			setTextoEstado("",null);
			// A click on empty space leaves no selection, so there is nothing to resolve.
			if (arbolTags.getSelection().length<=0) return;
			TreeItem ti =arbolTags.getSelection()[0];
			String path = getPath(ti);
			DirectorioTag dTag= navegador.getRaizDirTag();
			// getPath has no leading slash, so splitting "planta/bomba" gives the segments
			// {"planta","bomba"} for the model lookup.
			Tag tItem = dTag.getTag(path.split("/"));
			limpiaDetalle();
			// When the path is not a tag, the form is cleared and the directorio field gets the
			// path, so a new tag can be created in that directory.
			if (tItem==null) {			
				DirectorioTag dt= dTag.getDirectorio(path);
				limpiaDetalle();
				if (dt==null) return;
				((Text )camposDetalle.get("directorio")).setText(path);
				return;
			}
			// Only button 1 requests tag detail; a right click still selects the item and then
			// opens the context menu.
			if (e.button!=1) return;
			ClienteSpgn cl= navegador.getCliente();
			// Request 10 carries only the path bytes; the reply is handled outside this class.
			cl.solicita((byte) 10, path.getBytes());
		}
		);

		// Double clicking a tag opens a dialog to write a new value; directories are ignored
		// because the model lookup returns null for them.
		arbolTags.addListener(SWT.MouseDoubleClick, e -> 
		{
			if (arbolTags.getSelection().length<=0) return;
			TreeItem ti =arbolTags.getSelection()[0];
			String path = getPath(ti);
			DirectorioTag dTag= navegador.getRaizDirTag();
			Tag tItem = dTag.getTag(path.split("/"));
			if (tItem==null) return;	
			if (ti==null) return;
			// The dialog starts with the item's "valor" column text.
			InputDialog dlg = new InputDialog(parent.getShell(),"Cambia Valor","Escribe el nuevo Valor",ti.getText(3),null);
			int valor= dlg.open();
			// open() returns 0 for OK; Cancel or closing the dialog returns a non-zero code and
			// nothing is sent.
			if (valor!=0) return;
			String escribir = dlg.getValue();
			// The payload is the path and the new value joined by "%%", e.g. "planta/bomba%%25"
			// sent as request 9.
			String datos= path+"%%"+escribir;
			navegador.getCliente().solicita((byte) 9,datos.getBytes());
		}
		);




	}

	/**
	 * Resets every form widget to its default, for example RegistroFrecuencia to "1", x2 and y2 to
	 * "1", and both combos to index 0; every key cast here must already be in camposDetalle.
	 */
	private void limpiaDetalle() {
		((Text) camposDetalle.get("nombre")).setText("");
		((Text) camposDetalle.get("directorio")).setText("");
		((Text) camposDetalle.get("descripcion")).setText("");
		((Text) camposDetalle.get("log")).setText("");
		((Button) camposDetalle.get("HabilitarRegistro")).setSelection(false);
		((Text) camposDetalle.get("RegistroFrecuencia")).setText("1");
		((Combo) camposDetalle.get("RegistroUnidades")).select(0);
		((Button)camposDetalle.get("HabilitarEscritura")).setSelection(false);
		((Button) camposDetalle.get("HabilitarEvento")).setSelection(false);
		((Text) camposDetalle.get("dispositivo")).setText("local");		
		((Combo) camposDetalle.get("tipo")).select(0);		
		((Text) camposDetalle.get("memoria")).setText("memoria");
		((Text) camposDetalle.get("posicion")).setText("0");
		((Text) camposDetalle.get("longitud")).setText("0");
		((Text) camposDetalle.get("numero_bit")).setText("0");

		((Text) camposDetalle.get("tag_indirecta")).setText("");
		((Text) camposDetalle.get("x1")).setText("0");
		((Text) camposDetalle.get("y1")).setText("0");
		((Text) camposDetalle.get("x2")).setText("1");
		((Text) camposDetalle.get("y2")).setText("1");




	}

	/**
	 * Loads a classpath image that the caller owns; a missing resource or a decoding error is
	 * rethrown as a RuntimeException naming the path.
	 */
	public Image getImage(Display display, String pathImg) {
		try {
			InputStream is =	this.getClass().getResourceAsStream(pathImg);
			Image im = new Image(display, is);
			is.close();
			return im;
		} catch (Exception e){
			throw new RuntimeException("Unable to load image with name ["+pathImg+"]",e);
		}

	}


	/**
	 * Builds the lower panel: a 32-pixel-wide strip of create, modify and CSV-upload buttons on
	 * the left and, to its right, a scrolled five-column form whose fields are registered in
	 * camposDetalle.
	 */
	private void createTablaDetalle(Composite parent ) {
		
		Composite generalDetalle = new Composite(parent, SWT.NONE);
		generalDetalle.setBackground(Colores.cAzulOlombino);
		ToolBar tbTag = new ToolBar(generalDetalle, SWT.NONE);
		tbTag.setLayout(new GridLayout(1, true));

		tbTag.setBackground(colorFondoTag);

		Button btnCrear = new Button(tbTag, SWT.PUSH);
		btnCrear.setToolTipText("Crear nueva tag");
		btnCrear.setImage(getImage(display,"/icons/spgn/treeTag/TagPlcNueva16x16.png"));
		// Each button disposes the image it got from getImage when it is disposed itself, since
		// that image is shared by nothing else.
		btnCrear.addDisposeListener(e ->{
			btnCrear.getImage().dispose();
		});


		Button btnModificar = new Button(tbTag, SWT.PUSH);
		btnModificar.setToolTipText("modifica la tag seleccionada ");
		btnModificar.setImage(getImage(display,"/icons/spgn/treeTag/TagPlcModificar16x16.png"));
		btnModificar.addDisposeListener(e ->{
			btnModificar.getImage().dispose();
		});


		Button btnSubirCSV = new Button(tbTag, SWT.PUSH);
		btnSubirCSV.setToolTipText("Sube un archivo CSV de Tag para procesado en bloque");
		btnSubirCSV.setImage(getImage(display,"/icons/spgn/treeTag/subirNube16x16.png"));
		btnSubirCSV.addDisposeListener(e ->{
			btnSubirCSV.getImage().dispose();
		});

		btnModificar.addListener(SWT.Selection, e ->{
			if ( navegador.isConected()==false) {
				msgNoConectado();
				return;
			}
			// Create and modify need a connection and a sync no older than 15 minutes; CSV upload
			// below checks the connection only.
			if (veriFeUltSin()==false) return;
			listenerModificaTag();
		});

		btnCrear.addListener(SWT.Selection, e ->{
			if ( navegador.isConected()==false) {
				msgNoConectado();
				return;
			}
			if (veriFeUltSin()==false) return;
			listenerCreaTag();
		});
		btnSubirCSV.addListener(SWT.Selection, e ->{
			if ( navegador.isConected()==false) {
				msgNoConectado();
				return;
			}
			listernerSubirCSV();


		});

		// The form sits in a scrolled composite so it can be reached when the sash gives the panel
		// little height.
		ScrolledComposite s = new ScrolledComposite(generalDetalle, SWT.V_SCROLL|SWT.H_SCROLL);

		s.setLayout(new GridLayout(1, true));
		s.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true, true));
		Label l = new Label(s,SWT.NONE);
		l.setText("es una insercion de tags");
		detalleTag = new Composite(s, SWT.NONE);
		detalleTag.setBackground(colorFondoTag);
		detalleTag.redraw();
		// Each row fills five cells: ponHueco adds a one-cell spacer, most pon* methods add a
		// label and a field (two cells), and section headers span all five, so "spacer + NOMBRE +
		// DIRECTORIO" makes 1 + 2 + 2 = 5 cells.
		GridLayout gL = new GridLayout (5, false);
		detalleTag.setLayout(gL);
		// The order of the calls below sets the visual order of the rows; moving one shifts every
		// following widget in the grid.
		ponCabeceraApartado(detalleTag, "GENERALES");
		ponHueco(detalleTag,"     ");
		ponNombre(detalleTag);
		ponDirectorio(detalleTag);
		ponHueco(detalleTag,"     ");
		ponDescripcion(detalleTag);
		ponHueco(detalleTag,"     ");
		ponLog(detalleTag);

		ponCabeceraApartado(detalleTag, "REGISTRO");
		ponHueco(detalleTag,"     ");
		ponRegistro(detalleTag);

		ponCabeceraApartado(detalleTag, " ESCRITURA Y EVENTOS ");
		ponHueco(detalleTag,"     ");
		ponEscrituraEventos(detalleTag);

		ponCabeceraApartado(detalleTag, " OPC ");
		ponHueco(detalleTag,"     ");
		ponDispositivo(detalleTag);
		ponTipo(detalleTag);
		ponHueco(detalleTag,"     ");
		ponMemoria(detalleTag);
		ponPosicion(detalleTag);
		ponHueco(detalleTag,"     ");
		ponLongitud(detalleTag);
		ponBit(detalleTag);
		ponHueco(detalleTag,"     ");
		ponIndirecta(detalleTag);

		ponCabeceraApartado(detalleTag, " ESCALA ");
		ponEscala(detalleTag);

		// The minimum size is computed after all rows exist, so scrollbars appear once the panel
		// is smaller than the full form.
		s.setContent(detalleTag);
		s.setMinSize(detalleTag.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		s.setExpandHorizontal(true);
		s.setExpandVertical(true);
		detalleTag.setBackground(colorFondoTag);
		detalleTag.redraw();

		// The button strip is placed by hand on each resize: 32 pixels wide at x = 0, with the
		// scrolled form filling the rest of the width.
		generalDetalle.addListener(SWT.Resize, e ->{
			Rectangle r= generalDetalle.getBounds();
			s.setBounds(32, 0, r.width-32, r.height);
			tbTag.setBounds(0,0,32, r.height);

		});

	}


	/**
	 * Asks for a CSV file, then for the load mode, then sends the whole file in a single request
	 * 16.
	 */
	private void listernerSubirCSV() {

		FileDialog d=new FileDialog(parent.getShell(),SWT.OPEN);
		d.setFilterExtensions(new String [] { "*.csv" });

		if ((ultimoDirUsado!=null) && (ultimoDirUsado.isEmpty()==false)) {
			d.setFilterPath(ultimoDirUsado);	
		} else {
			d.setFilterPath((String) System.getProperties().get("user.home"));
		}
		String pFile = d.open();
		if (pFile==null) return;

		// A one-byte prefix holding the load mode, which is concatenated in front of the file
		// contents.
		final byte [] sobreescribir=new byte[1];
		MessageBox mb = new MessageBox(parent.getShell(),SWT.YES| SWT.NO|SWT.CANCEL);
		mb.setText("CARGAR TODAS LA TAGS ( SI ),  CARGAR SOLO NUEVAS (NO)");
		int respuesta = mb.open();
		// YES loads every tag and sets the flag to 0, NO loads only new tags and sets it to 1, and
		// Cancel or closing the box aborts.
		switch (respuesta) {
			case SWT.YES : sobreescribir[0]=(byte) 0;break;
			case SWT.NO: sobreescribir[0]=(byte) 1;break;
			default :return;
		}
		
		File f = new File(pFile);
		if (! f.exists()) {
			mb=new MessageBox(parent.getShell());
			mb.setText("EL ARCHIVO NO EXISTE, ELIGE OTRO DISTINTO");
			mb.open();
			return;
		}
		// The file is read into an array sized from File.length(), with one read call.
		try (FileInputStream fis = new FileInputStream(f)){
			int lenght = (int) f.length();
			byte[] datos = new byte[lenght];
			fis.read(datos);

			// Payload layout is flag, "::", file bytes; choosing NO for a file containing "a;b"
			// sends 1, ':', ':', 'a', ';', 'b'.
			byte [] preDatos = UtilArray.addAll(sobreescribir, "::".getBytes());
			byte [] datosEnviar = UtilArray.addAll(preDatos, datos);
			navegador.getCliente().solicita((byte) 16, datosEnviar);
		} catch (IOException ex) {
			ex.printStackTrace();
			MessageBox mbErr=new MessageBox(parent.getShell());
			mbErr.setMessage("NO SE HA PODIDO LEER EL ARCHIVO");
			mbErr.open();
		}


	}

	/**
	 * Asks the server to export a directory as CSV; a selected tag is rejected because its path
	 * resolves to no DirectorioTag.
	 */
	private void listenerDescargaCSV() {
		if (arbolTags.getSelectionCount()<=0) {
			MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE );
			mb.setMessage("ANTES DE SEGUIR DEBES DE SELECCIONAR UN DIRECTORIO");
			mb.open();
			return;
		}
		String path = getPath(arbolTags.getSelection()[0]);
		DirectorioTag raizDir = navegador.getRaizDirTag();
		// A null result means the path is not a directory, which covers a selected tag.
		DirectorioTag dSel = raizDir.getDirectorio(path);
		if (dSel==null){
			MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE );
			mb.setMessage("DEBES DE SELECCIONAR UN DIRECTORIO EN LUGAR DE UNA TAG");
			mb.open();
			return;
		}
		MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE );
		mb.setMessage("PROCEDEMOS A LA DESCARGA DEL ARCHIVO");
		mb.open();

		byte [] datos =path.getBytes();
		// Request 15 carries only the directory path.
		navegador.getCliente().solicita((byte) 15, datos);
		
	}

	/**
	 * Returns false and shows a message when the last sync is more than 15 whole minutes old.
	 */
	private boolean veriFeUltSin() {
		// Integer division truncates, so 15 min 59 s counts as 15 and passes, while 16 minutes
		// fails; with feulSinc at time 0 the result is huge and every check fails.
		long minutosSinSincro=(System.currentTimeMillis()-feulSinc.getTimeInMillis())/1000/60;
		if (minutosSinSincro>15){
			MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE );
			mb.setMessage("SINCRONIZA LAS TAG ANTES DE SEGUIR");
			mb.open();
			return false;
		}
		return true;
	}

	private void msgNoConectado() {
		MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE );
		mb.setMessage("OPERACION NO PERMITIDA SIN CONECTAR");
		mb.open();

	}

	/**
	 * The flow is collect the form into propertiesActiva, validate, confirm with the user, send,
	 * then clear the tree selection and show the pending state in red.
	 */
	private void listenerCreaTag() {
	
		// The properties are collected before validation, so corrections made by veriNumeroMinimo
		// reach the widgets but not this collected set.
		getPropertiesTagIndividual();
		if (veriPreviasCreaTag()==false) return;
		// The new tag's full path is rebuilt from the form, e.g. directorio "planta" and nombre
		// "Bomba" give "planta/Bomba".
		String pathEnDetalle=propertiesActiva.getProperty("directorio")+"/"+propertiesActiva.getProperty("nombre");
		MessageBox mb = new MessageBox(parent.getShell(),SWT.YES|SWT.NO);
		mb.setMessage("Quieres crear la tag ("+pathEnDetalle+")");
		int  opcion= mb.open();
		if (opcion!=SWT.YES)return;
		// The tree is not changed here; the new tag only appears when the tree is filled again.
		solicitaCrearTag();
		arbolTags.deselectAll();
		setTextoEstado("Creando la Tag  ("+pathEnDetalle+") ",Colores.cRojo);

	}

	/**
	 * Modification targets the selected tag's path, which may differ from the path typed in the
	 * form when the name or directory fields were edited.
	 */
	private void listenerModificaTag() {

		String path = veriPreviasModificaTag();
		if (path ==null) return;
		
		getPropertiesTagIndividual();
		
		DirectorioTag raizTag = navegador.getRaizDirTag();
		String pathEnDetalle=propertiesActiva.getProperty("directorio")+"/"+propertiesActiva.getProperty("nombre");
		MessageBox mb = new MessageBox(parent.getShell(),SWT.YES|SWT.NO);
		mb.setMessage("Quieres modificar la tag ("+pathEnDetalle+")");
		int  opcion= mb.open();
		if (opcion!=SWT.YES)return;
		// After the request is sent, the old tag is removed from the model and from the tree, so
		// the tree no longer shows the old entry.
		solicitaModificarTag(path);
		raizTag.eliminaTag(path);
		eliminaItemTag(path);
		arbolTags.deselectAll();
		setTextoEstado("Modificando la tag ("+path+") ",Colores.cRojo);
		
	}

	/**
	 * Disposes the tree item at a path; a path with no item is ignored.
	 */
	private void eliminaItemTag(String path) {
		TreeItem i=getItemByPath(path);
		if (i==null) return;
		i.dispose();
		
	}

	/**
	 * Checks the form before creation and shows one message for the first problem found; a text
	 * field counts as empty when it is too short for its rule.
	 */
	private boolean veriCamposBásicos() {


		// Nombre, directorio and dispositivo need at least two characters, while memoria needs
		// only one.
		if (  ((Text)camposDetalle.get("nombre")).getText().length()<=1){
			MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE );
			mb.setMessage("El Nombre  no es valido");
			mb.open();
			return false;
		}
		if ( ((Text)camposDetalle.get("directorio")).getText().length()<=1){
			MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE );
			mb.setMessage("El Directorio no es valido");
			mb.open();
			return false;
		}
		if ( ((Text)camposDetalle.get("dispositivo")).getText().length()<=1){
			MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE );
			mb.setMessage("El Dispositivo no es valido");
			mb.open();
			return false;
		}
		if ( ((Text)camposDetalle.get("memoria")).getText().length()<1){
			MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE );
			mb.setMessage("La memoria no es válida");
			mb.open();
			return false;
		}
		// With &= every veriNumeroMinimo call still runs after a failure, so each numeric field
		// gets its minimum applied before the single error message.
		boolean numerosOk = veriNumeroMinimo((Text)camposDetalle.get("posicion"),0);
		numerosOk &= veriNumeroMinimo((Text)camposDetalle.get("numero_bit"),0);
		numerosOk &= veriNumeroMinimo((Text)camposDetalle.get("longitud"),1);


		numerosOk &= veriNumeroMinimo((Text)camposDetalle.get("x1"),0);
		numerosOk &= veriNumeroMinimo((Text)camposDetalle.get("y1"),0);
		numerosOk &= veriNumeroMinimo((Text)camposDetalle.get("x2"),1);
		numerosOk &= veriNumeroMinimo((Text)camposDetalle.get("y2"),1);
		if (numerosOk==false){
			MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE );
			mb.setMessage("Los valores numericos no son validos");
			mb.open();
			return false;
		}


		return true;
	}

	/**
	 * Empty text is replaced by the minimum and the method returns true. A number at or below the
	 * minimum is replaced by it, e.g. longitud "0" or "-3" becomes "1". Text that does not parse
	 * is left unchanged and returns false. The minimum is written as an int, so 1.0 shows as "1".
	 */
	private boolean veriNumeroMinimo(Text t, double valor) {
		String str = t.getText();
		if (str.isEmpty()){
			t.setText((int)valor+"");
			return true;
		}
		try {
			double intReg =Double.parseDouble(str);
			if (intReg<=valor){
				t.setText((int)valor+"");
			}
			return true;

		}catch (NumberFormatException e){
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Requires a connection, valid fields and a path with no tag yet; any failure shows its own
	 * message and returns false.
	 */
	private boolean veriPreviasCreaTag()  {
		Estado estado = navegador.getEstado();
		if (estado.isConectado()==false){
			MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE );
			mb.setMessage("No estas conectado");
			mb.open();
			return false;
		}
		if (veriCamposBásicos()==false) return false;
		String pathEnDetalle=propertiesActiva.getProperty("directorio")+"/"+propertiesActiva.getProperty("nombre");
		// The lookup uses the directorio/nombre path read from propertiesActiva, which was filled
		// before this check ran.
		Tag t = navegador.getRaizDirTag().getTag(pathEnDetalle);
		if (t!=null){
			MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE );
			mb.setMessage("La Tag ("+pathEnDetalle+") ya existe");
			mb.open();
			return false;
		}
		return true;	
	}
	
	/**
	 * Returns the selected tag's path, or null after showing a message when not connected, when
	 * nothing is selected, or when the selection is a directory.
	 */
	private String veriPreviasModificaTag()  {
		Estado estado = navegador.getEstado();
		if (estado.isConectado()==false){
			MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE );
			mb.setMessage("No estas conectado");
			mb.open();
			return null;
		}
		TreeItem[] t =arbolTags.getSelection(); 
		if ((t==null) || (t.length<=0)){
			MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE );
			mb.setMessage("No has seleccionado ninguna tag");
			mb.open();
			return null;
		}
		String path= getPath(t[0]);
		DirectorioTag dirRaiz = navegador.getRaizDirTag();
		// A directory path finds no Tag, so selecting a directory is reported as if no tag were
		// selected.
		Tag tag=dirRaiz.getTag(path.split("/"));
		if (tag==null){
			MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE );
			mb.setMessage("No has seleccionado ninguna tag");
			mb.open();
			return null;
		}
		return path;	
	}

	/**
	 * Lays out the scale section as three five-cell rows: column titles PROCESO and SCADA, then
	 * the X1/Y1 pair, then the X2/Y2 pair. x1 and y1 start at "0", x2 and y2 at "1".
	 */
	private void ponEscala(Composite composite) {
		ponHueco(composite, "     ");
		ponHueco(composite, "     ");
		Label lblProceso = new Label(composite, SWT.RIGHT);
		lblProceso.setText(" PROCESO ");
		lblProceso.setBackground(Colores.cFondo);
		lblProceso.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.BEGINNING;
		
		lblProceso.setLayoutData(gD);


		ponHueco(composite, "     ");
		Label lblScada = new Label(composite, SWT.RIGHT);
		lblScada.setText(" SCADA ");
		lblScada.setBackground(Colores.cFondo);
		lblScada.setForeground(Colores.cBlanco);
		gD = new GridData();
		gD.horizontalAlignment = SWT.BEGINNING;
		lblScada.setLayoutData(gD);

		

		ponHueco(composite, "     ");
		Label lblX1 = new Label(composite, SWT.RIGHT);
		lblX1.setText(" X1 ");
		lblX1.setBackground(colorFondoTag);
		lblX1.setForeground(Colores.cBlanco);
		gD = new GridData();
		gD.horizontalAlignment = GridData.END;
		gD.grabExcessHorizontalSpace = true;
		lblX1.setLayoutData(gD);

		Text txtX1_proceso = new Text(composite, SWT.LEFT);
		txtX1_proceso.setText("0");
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtX1_proceso.setLayoutData(gD);
		// Only colours the field red while it is empty; numeric checks for the scale fields happen
		// in veriCamposBásicos.
		txtX1_proceso.addListener(SWT.KeyUp, e ->{
			String valor =txtX1_proceso.getText();
			if(valor.length()<1){
				txtX1_proceso.setBackground(Colores.cRojo);
			}else{
				txtX1_proceso.setBackground(Colores.cBlanco);
			}

		});
		// Stored under "x1" to match the property name of the same key.
		camposDetalle.put("x1", txtX1_proceso);

		Label lblY1 = new Label(composite, SWT.RIGHT);
		lblY1.setText(" Y1 ");
		lblY1.setBackground(colorFondoTag);
		lblY1.setForeground(Colores.cBlanco);
		gD = new GridData();
		gD.horizontalAlignment = GridData.END;
		gD.grabExcessHorizontalSpace = true;
		lblY1.setLayoutData(gD);

		Text txtY1_scada = new Text(composite, SWT.LEFT);
		txtY1_scada.setText("0");
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtY1_scada.setLayoutData(gD);
		txtY1_scada.addListener(SWT.KeyUp, e ->{
			String valor =txtY1_scada.getText();
			if(valor.length()<1){
				txtY1_scada.setBackground(Colores.cRojo);
			}else{
				txtY1_scada.setBackground(Colores.cBlanco);
			}

		});
		
		
		camposDetalle.put("y1", txtY1_scada);




		ponHueco(composite, "     ");
		Label lblX2 = new Label(composite, SWT.RIGHT);
		lblX2.setText(" X2 ");
		lblX2.setBackground(colorFondoTag);
		lblX2.setForeground(Colores.cBlanco);
		gD = new GridData();
		gD.horizontalAlignment = GridData.END;
		gD.grabExcessHorizontalSpace = true;
		lblX2.setLayoutData(gD);

		Text txtX2_proceso = new Text(composite, SWT.LEFT);
		txtX2_proceso.setText("1");
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtX2_proceso.setLayoutData(gD);
		camposDetalle.put("x2", txtX2_proceso);


		txtX2_proceso.addListener(SWT.KeyUp, e ->{
			String valor =txtX2_proceso.getText();
			if(valor.length()<1){
				txtX2_proceso.setBackground(Colores.cRojo);
			}else{
				txtX2_proceso.setBackground(Colores.cBlanco);
			}

		});
		Label lblY2 = new Label(composite, SWT.RIGHT);
		lblY2.setText(" Y2 ");
		lblY2.setBackground(colorFondoTag);
		lblY2.setForeground(Colores.cBlanco);
		gD = new GridData();
		gD.horizontalAlignment = GridData.END;
		gD.grabExcessHorizontalSpace = true;
		lblY2.setLayoutData(gD);

		Text txtY2_scada = new Text(composite, SWT.LEFT);
		txtY2_scada.setText("1");
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtY2_scada.setLayoutData(gD);
		txtY2_scada.addListener(SWT.KeyUp, e ->{
			String valor =txtY2_scada.getText();
			if(valor.length()<1){
				txtY2_scada.setBackground(Colores.cRojo);
			}else{
				txtY2_scada.setBackground(Colores.cBlanco);
			}

		});
		
		camposDetalle.put("y2", txtY2_scada);


	}

	/**
	 * Free-text field for the tag_indirecta property; it has no key listener, so it never turns
	 * red.
	 */
	private void ponIndirecta(Composite composite) {
		Label lblIndirecta = new Label(detalleTag, SWT.RIGHT);
		lblIndirecta.setText(" TAG INDIRECTA ");
		lblIndirecta.setBackground(colorFondoTag);
		lblIndirecta.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblIndirecta.setLayoutData(gD);

		Text  txtIndirecta = new Text(detalleTag, SWT.LEFT);
		txtIndirecta.setText("");
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtIndirecta.setLayoutData(gD);
		camposDetalle.put("tag_indirecta", txtIndirecta);
		
	}

	/**
	 * The bit field keeps whole numbers only when the text stops parsing as a decimal, and it is
	 * stored under "numero_bit".
	 */
	private void ponBit(Composite composite) {
		Label lblBit = new Label(composite, SWT.RIGHT);
		lblBit.setText(" BIT ");
		lblBit.setBackground(colorFondoTag);
		lblBit.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblBit.setLayoutData(gD);

		Text txtBit = new Text(composite, SWT.LEFT);
		txtBit.setText("0");
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtBit.setLayoutData(gD);
		// Input is kept while it still parses as a double, e.g. "3.5"; otherwise
		// recortaANumeroInteger trims it and the caret is moved to the end.
		txtBit.addListener(SWT.KeyUp, e ->{
			String valor= txtBit.getText();
			if(valor.length()<1){
				txtBit.setBackground(Colores.cRojo);
			}else{
				txtBit.setBackground(Colores.cBlanco);
			}
			try {
				Double.valueOf(Double.parseDouble(valor));
			} catch (NumberFormatException ex) {
				// "12a" is cut back to "12", and "a" becomes empty, which turns the field red.
				txtBit.setText(recortaANumeroInteger(valor)+"");
				
				txtBit.setSelection(txtBit.getText().length());
				if(txtBit.getText().length()<1){
					txtBit.setBackground(Colores.cRojo);
				}
			}

		});
		camposDetalle.put("numero_bit", txtBit);
	}

	/**
	 * Length field, with the same trimming rules as the bit field; veriCamposBásicos later raises
	 * any value at or below 1 to 1.
	 */
	private void ponLongitud(Composite composite) {
		Label lblLongitud = new Label(composite, SWT.RIGHT);
		lblLongitud.setText(" LONGITUD ");
		lblLongitud.setBackground(colorFondoTag);
		lblLongitud.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblLongitud.setLayoutData(gD);

		Text txtLongitud = new Text(composite, SWT.LEFT);
		// The starting value of 1 matches the minimum that veriCamposBásicos enforces for
		// longitud.
		txtLongitud.setText("1");
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtLongitud.setLayoutData(gD);
		txtLongitud.addListener(SWT.KeyUp, e ->{
			String valor= txtLongitud.getText();
			if(valor.length()<1){
				txtLongitud.setBackground(Colores.cRojo);
			}else{
				txtLongitud.setBackground(Colores.cBlanco);
			}

			try {
				Double.valueOf(Double.parseDouble(valor));
			} catch (NumberFormatException ex) {
				txtLongitud.setText(recortaANumeroInteger(valor)+"");
				txtLongitud.setSelection(txtLongitud.getText().length());
				if(txtLongitud.getText().length()<1){
					txtLongitud.setBackground(Colores.cRojo);
				}
			}
		});
		camposDetalle.put("longitud", txtLongitud);


	}

	/**
	 * Position field, with the same trimming rules as the bit field and a minimum of 0 enforced at
	 * validation.
	 */
	private void ponPosicion(Composite composite) {
		Label lblPosicion= new Label(detalleTag, SWT.RIGHT);
		lblPosicion.setText(" POSICION ");
		lblPosicion.setBackground(colorFondoTag);
		lblPosicion.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblPosicion.setLayoutData(gD);

		Text txtPosicion = new Text(detalleTag, SWT.LEFT);
		txtPosicion.setText("0");
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtPosicion.setLayoutData(gD);
		txtPosicion.addListener(SWT.KeyUp, e ->{
			String valor= txtPosicion.getText();
			if(valor.length()<1){
				txtPosicion.setBackground(Colores.cRojo);
			}else{
				txtPosicion.setBackground(Colores.cBlanco);
			}

			try {
				Double.valueOf(Double.parseDouble(valor));
			} catch (NumberFormatException ex) {
				txtPosicion.setText(recortaANumeroInteger(valor)+"");
				txtPosicion.setSelection(txtPosicion.getText().length());
				if(txtPosicion.getText().length()<1){
					txtPosicion.setBackground(Colores.cRojo);
				}
			}
		});			
		camposDetalle.put("posicion", txtPosicion);	


	}

	/**
	 * The data-type combo is filled with 18 names from UtilTag; the index of each name is what
	 * cargaDetalleTag selects.
	 */
	private void ponTipo(Composite composite) {
		Label lblTipo = new Label(detalleTag, SWT.RIGHT);
		lblTipo.setText(" TIPO DE DATOS ");
		lblTipo.setBackground(colorFondoTag);
		lblTipo.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblTipo.setLayoutData(gD);

		Combo cmbTipo = new Combo(detalleTag, SWT.NONE);
		// Entry j gets the name for type code j, for j from 0 to 17.
		for (int j=0; j<18; j++) {
			cmbTipo.add(UtilTag.getNombreTipoDato(j));
		}
		cmbTipo.select(0);
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;	
		cmbTipo.setLayoutData(gD);
		camposDetalle.put("tipo", cmbTipo);



	}

	/**
	 * Memory area field, checked only for being non-empty.
	 */
	private void ponMemoria(Composite composite) {
		Label lblMemoria = new Label(detalleTag, SWT.RIGHT);
		lblMemoria.setText(" MEMORIA ");
		lblMemoria.setBackground(colorFondoTag);
		lblMemoria.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblMemoria.setLayoutData(gD);

		Text txtMemoria = new Text(detalleTag, SWT.LEFT);
		txtMemoria.setText("M");
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtMemoria.setLayoutData(gD);
		txtMemoria.addListener(SWT.KeyUp, e ->{
			if(txtMemoria.getText().length()<1){
				txtMemoria.setBackground(Colores.cRojo);
			}else{
				txtMemoria.setBackground(Colores.cBlanco);
			}
		});
		camposDetalle.put("memoria", txtMemoria);
		// Setting the sync time to 0 makes veriFeUltSin refuse create and modify until a real sync
		// time is passed to setFeulSinc.
		setFeulSinc(0);
	}

	/**
	 * Two check boxes for the HabilitarEscritura and HabilitarEvento properties; they are stored
	 * as "true" or "false".
	 */
	private void ponEscrituraEventos(Composite composite) {
		Button btnEscritura = new Button(detalleTag, SWT.CHECK);
		btnEscritura.setBackground(colorFondoTag);
		btnEscritura.setForeground(Colores.cBlanco);
		btnEscritura.setText("ACTIVAR ESCRITURA");
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		btnEscritura.setLayoutData(gD);
		camposDetalle.put("HabilitarEscritura", btnEscritura);
		
		Button btnEvento = new Button(detalleTag, SWT.CHECK);
		btnEvento.setText("ACTIVAR EVENTO");
		btnEvento.setBackground(colorFondoTag);
		btnEvento.setForeground(Colores.cBlanco);
		gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		btnEvento.setLayoutData(gD);
		camposDetalle.put("HabilitarEvento", btnEvento);
	}

	/**
	 * Device field, default "local"; search also matches on the tree's device column.
	 */
	private void ponDispositivo(Composite composite) {
		Label lblDisp = new Label(composite, SWT.RIGHT);
		lblDisp.setText(" DISPOSITIVO ");
		lblDisp.setBackground(colorFondoTag);
		lblDisp.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblDisp.setLayoutData(gD);

		Text txtDisp = new Text(composite, SWT.LEFT);
		txtDisp.setText("local");
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtDisp.addListener(SWT.KeyUp, e ->{
			if(txtDisp.getText().length()<1){
				txtDisp.setBackground(Colores.cRojo);
			}else{
				txtDisp.setBackground(Colores.cBlanco);
			}
		});
		txtDisp.setLayoutData(gD);
		camposDetalle.put("dispositivo", txtDisp);
	}

	/**
	 * One row with the enable check box, the frequency field and the unit combo (s, m, h); with
	 * the spacer before it, this fills the five cells.
	 */
	private void ponRegistro(Composite composite) {

		Button btnOnReg = new Button(composite, SWT.CHECK);
		btnOnReg.setBackground(colorFondoTag);
		btnOnReg.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		btnOnReg.setLayoutData(gD);
		btnOnReg.setText("Activar");
		camposDetalle.put("HabilitarRegistro", btnOnReg);

		Label lblDesc = new Label(composite, SWT.RIGHT);
		lblDesc.setText(" FRECUENCIA ");
		lblDesc.setBackground(colorFondoTag);
		lblDesc.setForeground(Colores.cBlanco);
		gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblDesc.setLayoutData(gD);

		Text txtFre = new Text(composite, SWT.LEFT);
		txtFre.setText("0");
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtFre.setLayoutData(gD);
		txtFre.addListener(SWT.KeyUp, e ->{
			String valor= txtFre.getText();
			if(valor.length()<1){
				txtFre.setBackground(Colores.cRojo);
			}else{
				txtFre.setBackground(Colores.cBlanco);
			}

			try {
				Double.valueOf(Double.parseDouble(valor));
			} catch (NumberFormatException ex) {
				// Frequency allows decimals, so trimming uses the double rule: "2.5x" becomes
				// "2.5".
				txtFre.setText(recortaANumeroDouble(valor)+"");
				txtFre.setSelection(txtFre.getText().length());
				if(txtFre.getText().length()<1){
					txtFre.setBackground(Colores.cRojo);
				}
			}
		});
		camposDetalle.put("RegistroFrecuencia", txtFre);

		// The unit combo starts at "s"; it has no layout data, so it takes its default size in the
		// last cell.
		Combo cmbRegUds = new Combo(composite, SWT.NONE);
		cmbRegUds.add("s");
		cmbRegUds.add("m");
		cmbRegUds.add("h");
		cmbRegUds.select(0);
		camposDetalle.put("RegistroUnidades", cmbRegUds);

	}

	/**
	 * Removes trailing characters one at a time until what is left parses as a double; empty input
	 * or a single unparseable character gives "".
	 */
	private String recortaANumeroDouble(String valor) {
		
		String valorN=valor;

		while(valorN!=null) {
			if (valorN.isEmpty()) return "";
			try{
				Double.valueOf(Double.parseDouble(valorN));
				return valorN;
			}catch (NumberFormatException ex) {
				if (valorN.length()<=1) return "";
				// Worked case: "1.2ab" fails, then "1.2a" fails, then "1.2" parses and is
				// returned.
				valorN = valorN.substring(0, valorN.length()-1);
			}
		}
	
		return "";
	}

	/**
	 * Same trimming as recortaANumeroDouble but parses as a long, so "1.5" trims to "1." and then
	 * to "1", and "-" becomes "".
	 */
	private String recortaANumeroInteger(String valor) {
		String valorN=valor;

		while(valorN!=null) {
			if (valorN.isEmpty()) return "";
			try{
				Long.valueOf(Long.parseLong(valorN));
				return valorN;
			}catch (NumberFormatException ex) {
				if (valorN.length()<=1) return "";
				valorN = valorN.substring(0, valorN.length()-1);
			}
		}
	
		return "";
	}

	/**
	 * Section title that always spans the full row; the grid is assumed to have five columns.
	 */
	private void ponCabeceraApartado(Composite composite, String titulo) {
		Label lbl = new Label(detalleTag,SWT.LEFT);
		lbl.setText(titulo);
		lbl.setBackground(Colores.cFondo);
		lbl.setForeground(Colores.cBlanco);
		GridData gD = new GridData(GridData.FILL_HORIZONTAL);
		// A span of 5 forces the header onto a new row when the current row is partly filled, as
		// after the three-cell escritura row.
		gD.horizontalSpan=5;
		lbl.setLayoutData(gD);
	}

	/**
	 * Description field spanning three cells; its key listeners strip characters that would clash
	 * with the request formats.
	 */
	private void ponDescripcion(Composite composite)   {

		Label lblDesc = new Label(detalleTag, SWT.RIGHT);;
		lblDesc.setText(" DESCRIPCION ");
		lblDesc.setBackground(colorFondoTag);
		lblDesc.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblDesc.setLayoutData(gD);

		Text txtDesc = new Text(detalleTag, SWT.LEFT);
		txtDesc.setText("descripcion");
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		// The label takes one cell and the text three, which with the spacer makes the five-cell
		// row.
		gD.horizontalSpan=3;
		txtDesc.setLayoutData(gD);
		txtDesc.addListener(SWT.KeyUp, e ->{
			String t= txtDesc.getText();
			if (t.length()<1){
				txtDesc.setBackground(Colores.cRojo);
			}else{
				txtDesc.setBackground(Colores.cBlanco);	
			}
		});
		// "::" and "%%" are the separators this class uses to build request payloads, so they are
		// removed from the description; "<", ">" and "&" are removed as well.
		txtDesc.addListener(SWT.KeyUp, e ->{
			String texto = txtDesc.getText();
			if (texto.contains("::")) {
				txtDesc.setText(texto = texto.replace("::", ""));
			}
			if (texto.contains("%%")) {
				txtDesc.setText(texto = texto.replace("%%", ""));
			}
			if (texto.contains("<")) {
				txtDesc.setText(texto = texto.replace("<", ""));
			}
			if (texto.contains(">")) {
				txtDesc.setText(texto = texto.replace(">", ""));
			}
			if (texto.contains("&")) {
				txtDesc.setText(texto = texto.replace("&", ""));
			}
		});
		

		camposDetalle.put("descripcion", txtDesc);
	}

	/**
	 * Log field spanning three cells, with no validation while typing.
	 */
	private void ponLog(Composite composite)  {
		Label lblLog = new Label(detalleTag , SWT.RIGHT);
		lblLog.setText(" LOG ");
		lblLog.setBackground(colorFondoTag);
		lblLog.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblLog.setLayoutData(gD);

		Text txtLog = new Text(detalleTag, SWT.LEFT);
		txtLog.setText("log");
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		gD.horizontalSpan=3;
		txtLog.setLayoutData(gD);
		camposDetalle.put("log", txtLog);
	}

	/**
	 * One-cell spacer that copies the container's background, so only its width shows.
	 */
	public void ponHueco(Composite composite, String espacios) {
		Label l= new Label(composite,SWT.NONE);
		l.setBackground(composite.getBackground());
		l.setText(espacios);
	}

	/**
	 * The directory field is forced to lower case and checked against TagCSV.patrones[1].
	 */
	private void ponDirectorio(Composite composite) {
		Label lblDir = new Label(composite, SWT.RIGHT);
		lblDir.setText(" DIRECTORIO ");
		lblDir.setBackground(colorFondoTag);
		lblDir.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblDir.setLayoutData(gD);

		Text txtDir = new Text(composite, SWT.LEFT);
		txtDir.setText("directorio");
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtDir.setLayoutData(gD);
		camposDetalle.put("directorio", txtDir);
		
		// Text that does not match the pattern is cleared on focus loss, which veriCamposBásicos
		// then rejects as too short.
		txtDir.addListener(SWT.FocusOut, e ->{
			String valor =txtDir.getText();
			if (valor.matches(TagCSV.patrones[1])==false){
				txtDir.setText("");
			}			
		});

		// An uppercase letter rewrites the text in lower case, keeps the caret position and
		// returns before the pattern check; the next key release colours it.
		txtDir.addListener(SWT.KeyUp, e ->{
			if(txtDir.getText().length()==0){
				txtDir.setBackground(Colores.cRojo);
			}
			int pos =txtDir.getCaretPosition();
			String valor = txtDir.getText();
			String valorMy= valor.toLowerCase();
			if (valor.equals(valorMy)==false) {
				txtDir.setText(valorMy);
				txtDir.setSelection(pos);
				return;
			}

			if (valor.matches(TagCSV.patrones[1])){
				txtDir.setBackground(Colores.cBlanco);
			}else{
				txtDir.setBackground(Colores.cRojo);
			}
		});


	}

	/**
	 * The name field gets its first letter upper-cased and is checked against TagCSV.patrones[0],
	 * whose error message is shown as the tooltip.
	 */
	private void ponNombre(Composite composite) {
		Label lblNombre = new Label(detalleTag, SWT.RIGHT);
		lblNombre.setText(" NOMBRE ");
		lblNombre.setBackground(colorFondoTag);
		lblNombre.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblNombre.setLayoutData(gD);

		Text txtNombre = new Text(detalleTag, SWT.LEFT);
		txtNombre.setText("nombre");
		txtNombre.setToolTipText(TagCSV.mensajeError[0]);
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtNombre.setLayoutData(gD);
		camposDetalle.put("nombre", txtNombre);
		
		
		// A name that does not match the pattern is cleared on focus loss.
		txtNombre.addListener(SWT.FocusOut, e ->{
			String valor =txtNombre.getText();
			if (valor.matches(TagCSV.patrones[0])==false){
				txtNombre.setText("");
			}			
		});

		txtNombre.addListener(SWT.KeyUp, e ->{
			if(txtNombre.getText().length()==0){
				txtNombre.setBackground(Colores.cRojo);
			}
			int pos =txtNombre.getCaretPosition();
			String valor = txtNombre.getText();
			if (valor.isBlank() || valor.isEmpty()) {
				return;
			}
			// Only the first character is changed, e.g. "bomba1" becomes "Bomba1", and the caret
			// is restored to where it was.
			String valorMy= valor.substring(0,1).toUpperCase()+valor.substring(1,valor.length());

			if (valor.equals(valorMy)==false) {
				txtNombre.setText(valorMy);
				txtNombre.setSelection(pos);
				return;
			}
			if (valor.matches(TagCSV.patrones[0])){
				txtNombre.setBackground(Colores.cBlanco);
			}else{
				txtNombre.setBackground(Colores.cRojo);
			}
		});
	}

	/**
	 * Context menu on the tree with PATH (copy the path), ELIMINAR (delete) and DESCARGAR CSV; the
	 * enabled state is reset each time the menu opens.
	 */
	@SuppressWarnings("resource")
	private void createMenus(Composite parent2) {
		menu=new Menu(arbolTags.getShell(), SWT.POP_UP);
		miCopiaPath =new MenuItem(menu, SWT.PUSH);
		miCopiaPath.setText("PATH");
		// Copies the selected item's path in getPath form, such as "planta/bomba", to the
		// clipboard.
		miCopiaPath.addListener(SWT.Selection, e ->{
			if (arbolTags.getSelection().length<=0) return;
			TreeItem t = arbolTags.getSelection()[0];
			String path = getPath(t);
			// The AWT system clipboard is used here, not the SWT clipboard.
			StringSelection selection = new StringSelection(path);
			Toolkit.getDefaultToolkit().
			getSystemClipboard().
			setContents(selection,selection);
		});

		new MenuItem(menu, SWT.SEPARATOR);	

		arbolTags.setMenu(menu);


		MenuItem mieliminar = new MenuItem(menu, SWT.PUSH);
		mieliminar.setText("ELIMINAR");
		
		
		mieliminar.addListener(SWT.Selection, e ->{
			listenerEliminaTag();
	
		});
		
		new MenuItem(menu, SWT.SEPARATOR);	


		MenuItem miDescargaCSV = new MenuItem(menu, SWT.PUSH);
		miDescargaCSV.setText("DESCARGAR CSV");
		miDescargaCSV.addListener(SWT.Selection, e -> {
			listenerDescargaCSV();

		});

		// Items disabled while disconnected stay disabled until the menu is next shown with a
		// connection.
		menu.addMenuListener(new MenuAdapter() {

			@Override
			public void menuShown(MenuEvent e) {
				// Without a connection all three actions are disabled, and the method returns
				// before any model lookup.
				if ( navegador.isConected()==false) {
					if (mieliminar.isEnabled()) mieliminar.setEnabled(false);		
					if (miDescargaCSV.isEnabled())miDescargaCSV.setEnabled(false);
					if (miCopiaPath.isEnabled()) miCopiaPath.setEnabled(false);
					return;			
				}
					
				if (arbolTags.getSelection().length<=0) return;			
				TreeItem i = arbolTags.getSelection()[0];
				DirectorioTag raizDir = navegador.getRaizDirTag();
				String path = getPath(i);
				DirectorioTag dSel = raizDir.getDirectorio(path);
				Tag tSel = raizDir.getTag(path);
				// una tag no se puede descargar como CSV
				if (dSel==null && tSel!=null  ) {
					if (miDescargaCSV.isEnabled()) {
						miDescargaCSV.setEnabled(false);
					}
				}
				// With a connection, delete and copy are always re-enabled, even when nothing is
				// selected.
				if (mieliminar.isEnabled()==false) mieliminar.setEnabled(true);
				if (miCopiaPath.isEnabled()==false) miCopiaPath.setEnabled(true);
			
			}
			@Override
			public void menuHidden(MenuEvent e) {
				// Download is re-enabled on close so that the check in menuShown starts from an
				// enabled item next time.
				miDescargaCSV.setEnabled(true);
			}
			
		});

  }

/**
 * Deletes the selected item after confirmation: a tag is removed with request 13 and a directory,
 * with everything in it, with request 14. In both cases the model and the tree are updated right
 * away.
 */
private void listenerEliminaTag() {
	if (arbolTags.getSelection().length<=0) return;			
    TreeItem i = arbolTags.getSelection()[0];
    String path = getPath(i);
    DirectorioTag dirRaiz = navegador.getRaizDirTag();
    // The tag lookup runs first, so a path that is a tag never reaches the directory branch.
    Tag itTag= dirRaiz.getTag(path);
    if (itTag!=null) {
    	MessageBox mb = new MessageBox(parent.getShell(),SWT.YES|SWT.NO);
		mb.setMessage("Quieres eliminar  la tag ("+path+")");
		int  opcion= mb.open();
		if (opcion!=SWT.YES)return;
		ClienteSpgn c = navegador.getCliente();
		// The server request is sent before the local model and the tree are changed.
		c.solicita((byte) 13, path.getBytes());
		dirRaiz.eliminaTag(path);
		i.dispose();
    	arbolTags.deselectAll();
		setTextoEstado("Eliminando la tag("+path+") ",Colores.cRojo);
    	return;
    }

    DirectorioTag itDir= dirRaiz.getDirectorio(path);
    if (itDir!=null) {
    	MessageBox mb = new MessageBox(parent.getShell(),SWT.YES|SWT.NO);
		mb.setMessage("Quieres eliminar el directorio  ("+path+") y todo su contenido");
    	int  opcion= mb.open();
		if (opcion!=SWT.YES)return;
		ClienteSpgn c = navegador.getCliente();
		c.solicita((byte) 14, path.getBytes());
		dirRaiz.eliminaDir(path);
		// Removes the directory item and all its descendants from the tree by path.
		eliminaItemRecursivamente(path);
    	arbolTags.deselectAll();
		setTextoEstado("Eliminando el directorio ("+path+") ",Colores.cRojo);
    	return;
    }


}

/**
 * Disposes children depth-first, then the item itself.
 */
private void eliminaItemRecursivamente(TreeItem item) {

	// getItem(0) is re-read on each pass because disposing a child removes it from the list, which
	// moves the next child to index 0.
	while (item.getItemCount() > 0) {
		TreeItem itAct = item.getItem(0);
		eliminaItemRecursivamente(itAct);

	}

	item.dispose();
}

/**
 * Finds the item for the path under the root and disposes it with its subtree.
 */
private void eliminaItemRecursivamente(String path) {
	eliminaItemRecursivamente(getItemByPath(path));	
}
   


	/**
	 * Serialises propertiesActiva as key%%value pairs joined by "::", e.g.
	 * "nombre%%Bomba::tipo%%INT", and sends it as request 12; the pair order follows the
	 * hashtable's iteration order.
	 */
	private void solicitaCrearTag() {
		String datos="";	
		boolean priIte=true;
		for (Map.Entry<Object, Object> param : propertiesActiva.entrySet()) {
			if (priIte==false) datos+="::";
			// The priIte flag keeps "::" out of the front of the first pair.
			datos+=param.getKey()+"%%"+param.getValue();
			priIte=false;
		}	
		ClienteSpgn  cl = navegador.getCliente();
		cl.solicita((byte) 12, datos.getBytes());
		
	}
	
	/**
	 * Like solicitaCrearTag, but the tag's current path comes first, e.g.
	 * "planta/Bomba::nombre%%Bomba", and it is sent as request 11.
	 */
	private void solicitaModificarTag(String path) {
		String datos=path;
		for (Map.Entry<Object, Object> param : propertiesActiva.entrySet()) {
			datos+="::"+param.getKey()+"%%"+param.getValue();

		}	
		ClienteSpgn  cl = navegador.getCliente();
		cl.solicita((byte) 11, datos.getBytes());
	}

	/**
	 * Sets the image on a Button or ToolItem and disposes it when the widget is disposed; any
	 * other widget type only prints a stack trace.
	 */
	void setImage(Widget w, Image i) {
		if ( w instanceof Button) {
			Button b= (Button) w;
			b.setImage(i);
			b.addDisposeListener(e->{
				b.getImage().dispose();
			});

		} else if ( w instanceof ToolItem) {
			ToolItem b= (ToolItem) w;
			b.setImage(i);
			b.addDisposeListener(e->{
				b.getImage().dispose();
			});
		} else {
			try {
				throw new ClassNotFoundException();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Top toolbar with refresh, search button, search text, status label and sync-time label; its
	 * size is set again by the parent's resize listener.
	 */
	private void createToolBar(Composite parent) {
		tb= new ToolBar(parent, SWT.WRAP);
		tb.setBounds(0, 0, parent.getBounds().width, 20);
		tb.setBackground(colorFondoTag);

		btnActualizar = new ToolItem(tb, SWT.PUSH|SWT.FLAT);
		Image imagen= getImage(display,"/icons/spgn/png/actualizarRojo.png16x16.png");
		btnActualizar.setToolTipText("REFRESCAR");
		btnActualizar.setImage(imagen);
		// The connection is checked only when a navegador is present; synchronisation itself then
		// runs off the UI thread.
		btnActualizar.addListener(SWT.Selection, e->{
			if (getNavegador()==null) {
				setNavegador(null);
			}
			if ( (navegador!=null)&& ( navegador.isConected()==false))  {
				msgNoConectado();
				return;
			}	
			// Running the requests on a new thread keeps the UI responsive while they are sent.
			Thread tr = new Thread() {
				@Override
				public void run() {
					listenerSincronizaTags();
				}
			};
			tr.start();

		});
		btnActualizar.addDisposeListener(e->{
			btnActualizar.getImage().dispose();
		});
		
		btnBuscar= new ToolItem (tb,SWT.PUSH);
		btnBuscar.setToolTipText("BUSCAR , escribe al menos tres caracteres");
		imagen = getImage(display,"/icons/spgn/png/fondos/embudo16x16.png");
		btnBuscar.setImage(imagen);
		btnBuscar.addDisposeListener(e->{
			btnBuscar.getImage().dispose();
		});
		btnBuscar.addListener(SWT.Selection, e->{
			listenerBuscaTag();
		});
		
		ToolItem sep = new ToolItem(tb,SWT.SEPARATOR);
		sep.setWidth(100);
		txtBuscar= new Text(tb,SWT.LEFT);
		txtBuscar.setText("");
		sep.setControl(txtBuscar);
		// Pressing Enter or keypad Enter in the search box runs the same search as the button.
		txtBuscar.addListener(SWT.KeyDown,e->{
			if (e.keyCode==SWT.CR || e.keyCode==SWT.KEYPAD_CR) {
				listenerBuscaTag();
			}
		});
		
		// Created before the form is built, so setFeulSinc and setTextoEstado can write to these
		// labels.
		lblEstado = new Label(tb,SWT.NONE);
		lblEstado.setText("");
		lblfeUlSinc = new Label(tb,SWT.NONE);
		

		tb.addListener(SWT.Resize, e->{	
		
		});
	}

	/**
	 * Empty text clears all highlights, fewer than three characters only collapses the tree, and
	 * longer text collapses the tree, highlights the matches and reports how many were found.
	 */
	private void listenerBuscaTag() {
		String txtB= txtBuscar.getText();
		TreeItem tRaiz =getRaiz();
		// Whitening every item at every depth undoes the red marks left by the last search.
		if (txtB.length()<=0) {
			cambiaColorRecursivamente(tRaiz, Colores.cBlanco);
			return;
		}
		// The tree is collapsed even when the text is too short, so earlier results are hidden.
		if (txtB.length()<3) {
			MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE);
			mb.setMessage("Escribe al menos tres caracteres para buscar");
			mb.open();
			contraeItemsRecursivamente(tRaiz);
			return;
		}
		
		int encontradas=0;
		// Collapsing first leaves only the branches leading to the new matches expanded.
		contraeItemsRecursivamente(tRaiz);
		encontradas+=buscaRecursivamente(tRaiz,txtB);
		MessageBox mb = new MessageBox(parent.getShell(),SWT.NONE);
		if (encontradas>0) {
			mb.setMessage("se han encontrado "+encontradas+" coincidencias");
		}else {
			mb.setMessage("No se han encontrado coincidencias");
		}
		mb.open();
	}
	

	/**
	 * Depth-first search below t; t itself is never tested. Each child matches when its name, or
	 * its device column (the name when that column is blank), contains the text ignoring case.
	 * Returns the number of matches at any depth.
	 */
	private int buscaRecursivamente(TreeItem t, String txtB) {
		int encontradas=0;
		TreeItem[] hijos = t.getItems();
		if (hijos.length<=0) return 0;
		for (int i=0;i<hijos.length; i++ ) {
			encontradas+=buscaRecursivamente(hijos[i],txtB);
			String txItem = hijos[i].getText().toLowerCase();
			
			String txtDisp = hijos[i].getText(4).toLowerCase();  // columna del dispositivo, si no coincide el nombre puede coincidir el dispositivo
			if ((txtDisp==null) || txtDisp.isBlank() || txtDisp.isEmpty() ) {
				txtDisp=txItem;
			}
			
			String txBs=txtB.toLowerCase();
			// Searching "bom" matches "Bomba1" by name and also any item whose device column
			// contains "bom".
			if ( (txItem.contains(txBs)==true) || (txtDisp.contains(txBs)) ) {
				hijos[i].setBackground(0,Colores.cRojo);
				expandeHaciaAtras(hijos[i]);
				encontradas++;
			}else {
				hijos[i].setBackground(0,Colores.cBlanco);
			}
		}
		return encontradas;
	}

	/**
	 * Expands every ancestor from the root down to t's parent, so a match deep in the tree becomes
	 * visible.
	 */
	private void expandeHaciaAtras(TreeItem t) {
		TreeItem tP = t.getParentItem();
		if (tP==null) return;
		expandeHaciaAtras(tP);
		tP.setExpanded(true);
		
	}

	/**
	 * Colours every item below t, setting both the whole row and column 0, since search marks only
	 * column 0.
	 */
	public void cambiaColorRecursivamente(TreeItem t, Color c) {
		TreeItem[] hijos = t.getItems();
		if (hijos.length<=0) return;
		for (int i=0;i<hijos.length; i++ ) {
			hijos[i].setBackground(c);
			hijos[i].setBackground(0, c);
			cambiaColorRecursivamente(hijos[i], c);
		}
	}
	/**
	 * Collapses every item below t, innermost first; t itself keeps its expanded state.
	 */
	public void contraeItemsRecursivamente(TreeItem t) {
		TreeItem[] hijos = t.getItems();
		if (hijos.length<=0) return;
		for (int i=0;i<hijos.length; i++ ) {
			contraeItemsRecursivamente(hijos[i]);
			hijos[i].setExpanded(false);
		}		
	}



	/**
	 * Asks the server for a fresh tag tree with two requests, 8 then 7, both without a payload;
	 * nothing is sent when the local root directory reports no connection.
	 */
	public void listenerSincronizaTags() {
		if (navegador==null) {
			setNavegador(null);
		}
		Directorio d = navegador.getRaizLocal();		
		if (d.isConectado()==false)   return;

		ClienteSpgn cl= navegador.getCliente();
		// The two requests are sent in this order, one after the other, on the calling thread.
		cl.solicita((byte) 8,null);
		cl.solicita((byte) 7,null);
	}


	public void setFocus() {
	}

	
	public VistaNavegador getNavegador() {
		return navegador;
	}

	public void setNavegador(VistaNavegador navegador) {
		this.navegador = navegador;
	}

	/**
	 * Walks path segments down from parent, reusing items whose text matches and creating missing
	 * ones at their sorted position. It returns the existing item when the whole path exists, or
	 * the new item when only the last segment was missing; when an intermediate item had to be
	 * created it returns null. Exceptions are printed and give null.
	 */
	public TreeItem creaItemTag(TreeItem parent, String[] path,int tipo )  {
		try {
           
			if (parent==null) {
				return null;
			}
			TreeItem items[]=parent.getItems();
			for (TreeItem t:items) {
				// Matching compares the full item text with the segment, case-sensitively.
				if (t.getText().equals(path[0])) {
					if (path.length==1) {
						return t;
					}else {
						return creaItemTag(t, Arrays.copyOfRange(path, 1, path.length),tipo);
					}
				}

			}
			// A single missing segment is created and returned, e.g. "bomba" under an existing
			// "planta".
			if (path.length==1) {
				int posicion = getPosicionInsertar(path[0],parent);
				TreeItem t = new TreeItem(parent,SWT.NONE,posicion);
				t.setText(path[0]);
				return t;
			}else {
				int posicion = getPosicionInsertar(path[0],parent);
				TreeItem t = new TreeItem(parent,SWT.NONE, posicion);
				t.setText(path[0]);
				// For {"planta","bomba"} with no "planta", "planta" is created here and the
				// recursion adds "bomba", but this call returns null.
				creaItemTag(t, Arrays.copyOfRange(path, 1, path.length),tipo);
				return null;
			}		

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the index of the first child whose text sorts after nombre ignoring case, or the
	 * end: with children "alfa" and "Gamma", "beta" is inserted at 1.
	 */
	private int getPosicionInsertar(String nombre, TreeItem parent) {
		for (int i = 0; i < parent.getItemCount(); i++) {
			String actual = parent.getItem(i).getText();
			if (actual.compareToIgnoreCase(nombre) > 0) {
				
				return i;
			}
		}
		return parent.getItemCount();
	}



	/**
	 * Picks a cached icon: type 0 for directories and 1 for tags, the normal icon at reliability
	 * 90 or above and the warning icon below it. An unknown type or a load failure is printed and
	 * falls back to the question-mark icon, and a disposed display gives null.
	 */
	protected Image getImagenByTipo(int tipo, Display display, int fiabilidad )  {
		if (display.isDisposed()) return null;
		try {
			switch (tipo) {
				case 0:
					// The threshold is inclusive: a reliability of 90 shows the normal icon and 89
					// the warning one.
					if (fiabilidad>=90) {
						if (imgDir==null)imgDir = new Image(display,this.getClass().getResourceAsStream("/icons/spgn/treemodulos/directorio16x16.png"));
						return imgDir;
					}
					if (imgDirAviso ==null) imgDirAviso=new Image(display,this.getClass().getResourceAsStream("/icons/spgn/treeTag/directorioAviso16x16.png"));
					return imgDirAviso;
					
				case 1:
					
					if (fiabilidad >=90) {
						if (imgTag==null) imgTag = new Image(display,this.getClass().getResourceAsStream("/icons/spgn/treeTag/TagPlc16x16.png"));
						return imgTag;
						
					}
					if (imgTagAviso==null) imgTagAviso=new Image(display,this.getClass().getResourceAsStream("/icons/spgn/treeTag/TagPlcAviso16x16.png"));
					return imgTagAviso;
				// The exception thrown here is caught a few lines below, so an unknown type ends
				// in the question-mark icon.
				default:
					throw new IllegalArgumentException("Unexpected value: " + tipo);
				}
		}catch (Exception e) {
			System.err.println("getImagenByTipo  --> "+e.getMessage());
		}
		
		if (imgInterrogante==null)imgInterrogante= new Image(display,this.getClass().getResourceAsStream("/icons/spgn/treeTag/interrogante16x16.png"));
		return imgInterrogante;
	}

	/**
	 * Returns the "/" root item, or null once the tree is disposed.
	 */
	public TreeItem getRaiz() {
		if (arbolTags.isDisposed()==false) return arbolTags.getItem(0);
		return null;
	}
	/**
	 * Resolves a getPath-style path starting from the root item.
	 */
	private TreeItem getItemByPath(String path) {
		return getItemByPath(path, arbolTags.getItem(0));
		
	}
	private TreeItem getItemByPath(String path, TreeItem dir) {
		return getItemByPath(path.split("/"), dir);
	}
	
	/**
	 * Follows one segment per level by exact column-0 text and returns null when a segment is
	 * missing; for "planta/bomba" it finds "planta" under the root, then "bomba" under it.
	 */
	private TreeItem getItemByPath(String [] path, TreeItem dir)  {
		if ((path==null)||(path.length<=0)) return null;
		TreeItem ti;
		for (int i = 0; i < dir.getItemCount(); i++) {
			ti = dir.getItem(i);
			if ( (ti==null) || (ti.getText(0).equals(path[0])==false)) continue;
			if (path.length==1) return ti;
			return getItemByPath(Arrays.copyOfRange(path, 1, path.length), ti);
		}
		
		return null;
	}
	

	/**
	 * Joins the item texts from just below the root down to ti with "/", leaving out the root's
	 * "/" text: root > planta > bomba gives "planta/bomba", and the root item alone gives "/".
	 */
	private String getPath(TreeItem ti) {
		if (ti==null) {
			return "";
		}	
		try {
			TreeItem parent=ti.getParentItem();
			String resultado=ti.getText();
			// The loop looks one level ahead and stops before prepending the top-level ancestor,
			// which is the root.
			while (parent!=null) {
				TreeItem parentAnt=parent;
				parent=parent.getParentItem();
				if (parent==null)break;
				resultado=parentAnt.getText()+"/"+resultado;
			}

			return resultado;
		}catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Parses the reliability text, sets the tag icon and the tag's warning flag (warning below
	 * 90), then updates the icons of the parent directories. Text that is not a number only prints
	 * a stack trace.
	 */
	public void setFiablidad(TreeItem iTag, Tag tag, String fiabilidad) {
		try {
			int fi = Integer.parseInt(fiabilidad);
			if (fi>=90) {
				iTag.setImage(getImagenByTipo(1,iTag.getDisplay(),fi));
				tag.setAviso(false);
			}else {
				iTag.setImage(getImagenByTipo(1,iTag.getDisplay(),fi));
				tag.setAviso(true);
			}
			
			TreeItem tParent = iTag.getParentItem();
			if (tParent==null) return;
			DirectorioTag dParent = tag.getParent();
			if (dParent==null) return;
		
			// Runs only when both the tree item and the model tag have a parent directory.
			setFiablidadDirectorio(tParent, dParent);
		}catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets each ancestor directory's icon from its model warning flag, then moves up while both a
	 * tree parent and a model parent exist. Returns false only when an exception was caught.
	 */
	private boolean setFiablidadDirectorio(TreeItem iDir, DirectorioTag dDir) {
		try {
			if ((iDir==null) || (dDir==null))return true;

			boolean resultado=false;
			resultado|=dDir.isAviso();

			// The flag is turned into a reliability of 100 or 0, so getImagenByTipo's threshold of
			// 90 picks the normal or the warning folder icon.
			int fiabilidad = 100;
			if (resultado) fiabilidad=0;
			iDir.setImage(getImagenByTipo(0 ,iDir.getDisplay(),fiabilidad));

			TreeItem tParent = iDir.getParentItem();
			if (tParent==null) return true;
			DirectorioTag dParent = dDir.getParent();
			if (dParent==null) return true;

			setFiablidadDirectorio(tParent,dParent);
			return true;

		}catch (Exception e){
			System.err.println("Ha ocurrido un error con el dipose ");
			return false;
		}
	}



	public void cargaDetalleTag(Tag t) {
		
		propertiesActiva = t.getProperties();
	
		// Fills the form from the tag's properties: Text widgets get the value on a white
		// background, a Combo selects the value parsed as an index, and a Button is checked only
		// for "true" in any case. Keys with no widget are skipped.
		for (Map.Entry<Object, Object> param : propertiesActiva.entrySet()) {
			String key = (String)param.getKey();
			String valor = (String) param.getValue();
			// Only keys that are also in camposDetalle reach a widget.
			Widget w= camposDetalle.get(key);
			
			if (w instanceof Text) {
				((Text) w).setBackground(Colores.cBlanco);
				((Text) w).setText(valor);	
			}
			else if (w instanceof Combo) {
				((Combo) w).select(Integer.parseInt(valor));
			}else if (w instanceof Button) {
				boolean b=false;
				if (valor.trim().equalsIgnoreCase("true")) {
					b = true;
				}
				((Button) w).setSelection(b);
			}

		}	
	}

	/* completamos todas las propiedades que hemos encontrado en los widgets creados */	
	private void getPropertiesTagIndividual() {
		// First pass: each existing property is blanked and then refilled from its widget, so a
		// property with no widget ends as "". A Combo stores the selected item's text; with no
		// selection, the typed text is matched to an item ignoring case.
		Iterator<Object>  keys = propertiesActiva.keySet().iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			// Putting an existing key does not change the key set, so the iteration can go on.
			propertiesActiva.put(key, "");
			Widget w= camposDetalle.get(key);
			if ( w instanceof Text) {
				propertiesActiva.put(key, ((Text) w).getText());
				continue;
			}else if ( w instanceof Combo)   {
				try {
					int indice= ((Combo) w).getSelectionIndex();
					if (indice>-1) {
						propertiesActiva.put(key, ((Combo) w).getItem(indice));
						continue;
					}else {
						Combo cmb= (Combo) w;	
						String texto = cmb.getText();
						System.err.println("El texto del combo es "+texto);
						String [] textos = cmb.getItems();
						for (int i=0;i<textos.length;i++) {
							if (textos[i].equalsIgnoreCase(texto)){
								propertiesActiva.put(key, cmb.getItem(i));
							}
						}

					}

				}catch( Exception e) {
					e.printStackTrace();
				}
			}else if ( w instanceof Button) {
				if (((Button) w).getSelection()==true) {
					propertiesActiva.put(key, "true");
				}else {
					propertiesActiva.put(key, "false");	
				}

			}
		}

		// Second pass: every widget key is written, which also adds properties missing from the
		// tag; an unselected combo whose text matches no item adds nothing.
		Iterator<String> keysCampos= camposDetalle.keySet().iterator();
		while (keysCampos.hasNext()) {
			String key=keysCampos.next();
			Widget w= camposDetalle.get(key);
			if ( w instanceof Text)  {
				propertiesActiva.put(key, ((Text) w).getText());
				continue;
			}else if ( w instanceof Combo) {
				try {
					int indice= ((Combo) w).getSelectionIndex();
					if (indice>-1) {
						propertiesActiva.put(key, ((Combo) w).getItem(indice));
						continue;
					}else {
						Combo cmb= (Combo) w;	
						String texto = cmb.getText();
						System.err.println("El texto del combo es "+texto);
						String [] textos = cmb.getItems();
						for (int i=0;i<textos.length;i++) {
							if (textos[i].equalsIgnoreCase(texto)){
								propertiesActiva.put(key, cmb.getItem(i));
							}
						}

					}

				}catch( Exception e) {
					e.printStackTrace();
				}
			}else if ( w instanceof Button)   {
				if (((Button) w).getSelection()==true) {
					propertiesActiva.put(key, "true");
				}else {
					propertiesActiva.put(key, "false");	
				}
				continue;
			}
		}
		// Drops any property stored under an empty name before the set is serialised.
		propertiesActiva.remove("");
	}

	/**
	 * Stores the sync time and shows it as "sincronizado (d/m/yyyy  h:m:s)"; once the label is
	 * disposed, neither is updated.
	 */
	public void setFeulSinc(long time)  {
		if (lblfeUlSinc.isDisposed())return ;
			
		if (feulSinc==null) {
			feulSinc= new GregorianCalendar();
		}
		feulSinc.setTimeInMillis(time);
		// Calendar months start at 0, so one is added; no field is zero-padded, so 9:07:03 shows
		// as "9:7:3".
		String fecha ="sincronizado ("+feulSinc.get(Calendar.DAY_OF_MONTH)+"/"+(feulSinc.get(Calendar.MONTH)+1)+"/"+feulSinc.get(Calendar.YEAR)+"  "+feulSinc.get(Calendar.HOUR_OF_DAY)+":"+feulSinc.get(Calendar.MINUTE)+":"+feulSinc.get(Calendar.SECOND)+")";
		lblfeUlSinc.setText(fecha);

	}

	/**
	 * Updates the status label; a null text leaves the current text, and a null colour leaves the
	 * current colour.
	 */
	public void setTextoEstado(String txt, Color color) {
		if (color!=null) {
			lblEstado.setForeground(color);
		}
		if (txt!=null) {
			lblEstado.setText(txt);
		}	
	}

}
