package velvalix.editors.tags;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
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

public class EditorTagsBck2025_02_26 extends EditorPart {

	//  TREES
	Tree arbolTags;

	Display display;

	// TOOLBAR
	private ToolBar tb;
	
	// COLORES 
	Color colorFondoTag = Colores.cAzulOlombino;

	// TIEMPO SINCRONIZACION
	GregorianCalendar feulSinc = new GregorianCalendar();

	// TIEMPO SINCRONIZACION LABEL
	private Label lblfeUlSinc;

	// FORMATO FECHAS
	DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");

	// NAVEGADOR 
	private VistaNavegador navegador;

	// MENULATERAL
	private Menu menu;
	private MenuItem copiaPath;

	// composite con los campos de detalle de la tag
	private Composite detalleTag;

	// composite sash, arbol de tags arriba y detalle abajo
	private SashForm compGen;

	// parent
	Composite parent;

	// campos identificados por su key

	Hashtable<String, Widget> camposDetalle = new Hashtable<>();


	// propiedades de la tag activa
	private Properties propertiesActiva = new Properties();

	// label estado
	private Label lblEstado;

	// butones  ToolItem
	private ToolItem btnActualizar;

	private ToolItem btnBuscar;

	// imagenes tree
	private Image imgDir;
	private Image imgDirAviso;
	private Image imgTag;
	private Image imgTagAviso;
	private Image imgInterrogante;
	private Image imgDesCSV;

	// ultimo directorio usado para el filedialog de subida CSV
	private String ultimoDirUsado = null;

	/** TXT, boton buscar */
	private Text txtBuscar;

	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void dispose() {
		
		// dispose imagenes 
		
		if (imgDir != null && !imgDir.isDisposed())
			imgDir.dispose();

		if (imgDirAviso != null && !imgDirAviso.isDisposed())
			imgDirAviso.dispose();

		if (imgTag != null && !imgTag.isDisposed())
			imgTag.dispose();

		if (imgTagAviso != null && !imgTagAviso.isDisposed())
			imgTagAviso.dispose();

		if (imgInterrogante != null && !imgInterrogante.isDisposed())
			imgInterrogante.dispose();

		if (imgDesCSV != null && !imgDesCSV.isDisposed())
			imgDesCSV.dispose();
		

		if (PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			if (page != null)
				page.closeEditor(this, false);
		}
		super.dispose();
	}

	public void doSaveAs() {

	}

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);

	}

	public boolean isDirty() {
		return false;
	}

	public boolean isSaveAsAllowed() {

		return false;
	}

	public void createPartControl(Composite parent) {

		// A null layout means every child is placed by hand in the resize listener below.
		this.parent = parent;
		this.parent.setLayout(null);

		// toolBar
		createToolBar(parent);

		display = parent.getDisplay();

		compGen = new SashForm(parent, SWT.VERTICAL);
		compGen.setLayout(new FillLayout(SWT.VERTICAL));

		// arbol de tags
		arbolTags = new Tree(compGen, SWT.BORDER);
		arbolTags.setHeaderVisible(true);

		GridData gdArbol = new GridData();
		gdArbol.grabExcessVerticalSpace = true;
		gdArbol.minimumHeight = 500;
		arbolTags.setLayoutData(gdArbol);

		// Columna raiz
		TreeColumn colPath = new TreeColumn(arbolTags, SWT.LEFT);
		colPath.setWidth(300);
		colPath.setResizable(true);
		colPath.setText("Path");

		// Columna tipo
		TreeColumn colTipo = new TreeColumn(arbolTags, SWT.LEFT);
		colTipo.setWidth(50);
		colTipo.setResizable(true);
		colTipo.setText("tipo");

		// Columna fiable
		TreeColumn colFiable = new TreeColumn(arbolTags, SWT.LEFT);
		colFiable.setWidth(50);
		colFiable.setResizable(true);
		colFiable.setText("fiable");

		// Columna valor
		TreeColumn colValor = new TreeColumn(arbolTags, SWT.LEFT);
		colValor.setWidth(300);
		colValor.setResizable(true);
		colValor.setText("valor");

		// Item Raiz
		TreeItem tItRaiz = new TreeItem(arbolTags, 0);
		tItRaiz.setText("/");

		// Cached in the same field getImagenByTipo uses, so the root icon is shared and disposed
		// once in dispose().
		if (imgDir == null)
			imgDir = new Image(display, this.getClass().getResourceAsStream("/icons/spgn/treemodulos/directorio16x16.png")); //$NON-NLS-1$
		tItRaiz.setImage(imgDir);

		// MenuContextual
		createMenus(parent);

		// Panel Detalle
		createTablaDetalle(compGen);

		// listener cambio de tamaño

		parent.addListener(SWT.Resize, e -> {

			// The toolbar takes the top 20 px and the sash starts at y=25, leaving a 5 px gap.
			// Both follow the parent's size.
			compGen.setBounds(0, 25, parent.getBounds().width, parent.getBounds().height - 25);

			tb.setBounds(0, 0, parent.getBounds().width, 20);

		});

		// EVENTOS TREE

		arbolTags.addListener(SWT.Expand, e -> {
			TreeItem ti = (TreeItem) e.item;
			if (ti == null)
				return;

		});

		arbolTags.addListener(SWT.Collapse, e -> {

		});

		// al soltar el boton sobre una tag se solicitan sus detalles al servidor
		arbolTags.addListener(SWT.MouseUp, e -> {

			// Clears the status text but keeps its current colour.
			setTextoEstado("", null);

			if (arbolTags.getSelection().length <= 0)
				return;

			// Detail loading and double-click both act only on the first selected item.
			TreeItem ti = arbolTags.getSelection()[0];
			String path = getPath(ti);

			DirectorioTag dTag = navegador.getRaizDirTag();
			Tag tItem = dTag.getTag(path.split("/")); //$NON-NLS-1$

			// Before the selected item is examined, the detail panel is reset. A directory only
			// fills the directorio field with its path.
			limpiaDetalle();

			// comprobamos si es un directorio .
			if (tItem == null) {
				DirectorioTag dt = dTag.getDirectorio(path);
				limpiaDetalle();
				if (dt == null)
					return;

				((Text) camposDetalle.get("directorio")).setText(path); //$NON-NLS-1$
				return;
			}

			// The directory case is handled before this check, so any button fills it. Only button
			// 1 on a tag sends request 10 with the path bytes.
			if (e.button != 1)
				return;

			ClienteSpgn cl = navegador.getCliente();

			cl.solicita((byte) 10, path.getBytes());

		});

		// doble click sobre una tag: pide un nuevo valor y solicita escribirlo
		arbolTags.addListener(SWT.MouseDoubleClick, e -> {

			if (arbolTags.getSelection().length <= 0)
				return;

			TreeItem ti = arbolTags.getSelection()[0];
			String path = getPath(ti);

			DirectorioTag dTag = navegador.getRaizDirTag();
			Tag tItem = dTag.getTag(path.split("/")); //$NON-NLS-1$

			if (tItem == null)
				return;

			if (ti == null)
				return;

			// The dialog is prefilled with column 3, the "valor" column.
			InputDialog dlg = new InputDialog(parent.getShell(), "Cambia Valor", //$NON-NLS-1$
					"Escribe el nuevo Valor", //$NON-NLS-1$
					ti.getText(3), null);

			int valor = dlg.open();

			// 0 is the dialog's OK code. Cancel or closing the dialog sends nothing.
			if (valor == 0) {

				String escribir = dlg.getValue();
				// Uses the same "%%" key/value separator as the tag properties, e.g. "a/b%%12" for
				// path a/b and new value 12.
				String datos = path + "%%" + escribir; //$NON-NLS-1$

				navegador.getCliente().solicita((byte) 9, datos.getBytes());

			}

		});

	}

	/**
	 * Every key used here must already be registered by the pon* methods; a missing one fails the
	 * cast or the call.
	 */
	private void limpiaDetalle() {
		((Text) camposDetalle.get("nombre")).setText(""); //$NON-NLS-1$

		((Text) camposDetalle.get("directorio")).setText(""); //$NON-NLS-1$

		((Text) camposDetalle.get("descripcion")).setText(""); //$NON-NLS-1$

		((Text) camposDetalle.get("log")).setText(""); //$NON-NLS-1$

		((Button) camposDetalle.get("HabilitarRegistro")).setSelection(false); //$NON-NLS-1$

		((Text) camposDetalle.get("RegistroFrecuencia")).setText("1"); //$NON-NLS-1$

		((Combo) camposDetalle.get("RegistroUnidades")).select(0); //$NON-NLS-1$

		((Button) camposDetalle.get("HabilitarEscritura")).setSelection(false); //$NON-NLS-1$

		((Button) camposDetalle.get("HabilitarEvento")).setSelection(false); //$NON-NLS-1$

		((Text) camposDetalle.get("dispositivo")).setText("local"); //$NON-NLS-1$

		((Combo) camposDetalle.get("tipo")).select(0); //$NON-NLS-1$

		((Text) camposDetalle.get("memoria")).setText("memoria"); //$NON-NLS-1$

		((Text) camposDetalle.get("posicion")).setText("0"); //$NON-NLS-1$

		((Text) camposDetalle.get("longitud")).setText("0"); //$NON-NLS-1$

		((Text) camposDetalle.get("numero_bit")).setText("0"); //$NON-NLS-1$

		((Text) camposDetalle.get("tag_indirecta")).setText(""); //$NON-NLS-1$

		((Text) camposDetalle.get("x1")).setText("0"); //$NON-NLS-1$
		((Text) camposDetalle.get("y1")).setText("0"); //$NON-NLS-1$
		((Text) camposDetalle.get("x2")).setText("1"); //$NON-NLS-1$
		((Text) camposDetalle.get("y2")).setText("1"); //$NON-NLS-1$

	}

	// imagen de un input stream => correspondiente a un fichero
	public Image getImage(Display display, String pathImg) {
		try {

			// Every call creates a new Image that the caller must dispose; the buttons below do it
			// in their dispose listeners. A missing resource or any other failure is rethrown as
			// RuntimeException naming the path.
			InputStream is = this.getClass().getResourceAsStream(pathImg);

			Image im = new Image(display, is);

			is.close();

			return im;
		} catch (Exception e) {
			throw new RuntimeException("Unable to load image with name [" //$NON-NLS-1$
					+ pathImg + "]", e); //$NON-NLS-1$

		}
	}

	/**
	 * 
	 * @param parent composite donde se crea la tabla
	 */

	private void createTablaDetalle(Composite parent) {

		// composite con la barra de botones y el detalle de la tag
		Composite generalDetalle = new Composite(parent, SWT.NONE);

		ToolBar tbTag = new ToolBar(generalDetalle, SWT.NONE);
		tbTag.setLayout(new GridLayout(1, true));
		tbTag.setBackground(colorFondoTag);

		Button btnCrear = new Button(tbTag, SWT.PUSH);
		btnCrear.setToolTipText("Crear nueva tag"); //$NON-NLS-1$
		btnCrear.setImage(getImage(display, "/icons/spgn/treeTag/TagPlcNueva16x16.png")); //$NON-NLS-1$

		// Each getImage call creates its own Image, so each button disposes its image together
		// with itself.
		btnCrear.addDisposeListener(e -> {
			btnCrear.getImage().dispose();
		});

		Button btnModificar = new Button(tbTag, SWT.PUSH);

		btnModificar.setToolTipText("modifica la tag seleccionada "); //$NON-NLS-1$
		btnModificar.setImage(getImage(display, "/icons/spgn/treeTag/TagPlcModificar16x16.png")); //$NON-NLS-1$

		btnModificar.addDisposeListener(e -> {
			btnModificar.getImage().dispose();
		});

		Button btnSubirCSV = new Button(tbTag, SWT.PUSH);

		btnSubirCSV.setToolTipText("Sube un archivo CSV de Tag para procesado en bloque"); //$NON-NLS-1$
		btnSubirCSV.setImage(getImage(display, "/icons/spgn/treeTag/subirNube16x16.png")); //$NON-NLS-1$

		btnSubirCSV.addDisposeListener(e -> {
			btnSubirCSV.getImage().dispose();
		});

		btnModificar.addListener(SWT.Selection, e -> {

			// Create and modify are blocked when the last sync is more than 15 minutes old; the
			// CSV upload has no such check.
			if (!veriFeUltSin())
				return;

			listenerModificaTag();

		});

		btnCrear.addListener(SWT.Selection, e -> {

			if (!veriFeUltSin())
				return;

			listenerCreaTag();

		});


		btnSubirCSV.addListener(SWT.Selection, e -> {
			listernerSubirCSV();
		});

		ScrolledComposite scroll = new ScrolledComposite(generalDetalle, SWT.H_SCROLL | SWT.V_SCROLL);
		scroll.setLayout(new GridLayout(1, true));
		scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label lblInsercion = new Label(scroll, SWT.NONE);
		lblInsercion.setText("es una insercion de tags"); //$NON-NLS-1$

		detalleTag = new Composite(scroll, SWT.NONE);
		detalleTag.setBackground(colorFondoTag);
		// Five columns: each row is a ponHueco spacer plus four cells, and section headers span
		// all five. A new field must keep that count, or every following row shifts.
		GridLayout layoutDetalle = new GridLayout(5, false);
		detalleTag.setLayout(layoutDetalle);

		// generales
		ponCabeceraApartado(detalleTag, "GENERALES"); //$NON-NLS-1$

		// fila1 --> nombre - directorio
		ponHueco(detalleTag, "     "); //$NON-NLS-1$
		ponNombre(detalleTag);
		ponDirectorio(detalleTag);

		ponHueco(detalleTag, "     "); //$NON-NLS-1$
		ponDescripcion(detalleTag);

		ponHueco(detalleTag, "     "); //$NON-NLS-1$
		ponLog(detalleTag);

		// registro
		ponCabeceraApartado(detalleTag, "REGISTRO"); //$NON-NLS-1$
		ponHueco(detalleTag, "     "); //$NON-NLS-1$
		ponRegistro(detalleTag);

		// escritura y evento
		ponCabeceraApartado(detalleTag, " ESCRITURA Y EVENTOS "); //$NON-NLS-1$
		ponHueco(detalleTag, "     "); //$NON-NLS-1$
		ponEscrituraEventos(detalleTag);

		// opc
		ponCabeceraApartado(detalleTag, " OPC "); //$NON-NLS-1$
		ponHueco(detalleTag, "     "); //$NON-NLS-1$

		ponDispositivo(detalleTag);
		ponTipo(detalleTag);

		ponHueco(detalleTag, "     "); //$NON-NLS-1$
		ponMemoria(detalleTag);
		ponPosicion(detalleTag);

		ponHueco(detalleTag, "     "); //$NON-NLS-1$
		ponLongitud(detalleTag);
		ponBit(detalleTag);

		ponHueco(detalleTag, "     "); //$NON-NLS-1$
		ponIndirecta(detalleTag);

		// Escala
		ponCabeceraApartado(detalleTag, " ESCALA "); //$NON-NLS-1$

		ponEscala(detalleTag);

		// fin escala
		scroll.setContent(detalleTag);
		// The minimum size is the detail's natural size, so scrollbars appear once the pane is
		// smaller than that.
		scroll.setMinSize(detalleTag.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);

		// listener cambio de tamaño tabla directorio-detalle
		generalDetalle.addListener(SWT.Resize, e -> {

			Rectangle r = generalDetalle.getBounds();

			// The left 32 px hold the vertical button bar, and the scrolled detail fills the rest.
			scroll.setBounds(32, 0, r.width - 32, r.height);
			tbTag.setBounds(0, 0, 32, r.height);

		});

	}

	private void listernerSubirCSV() {

		FileDialog dialogo = new FileDialog(parent.getShell(), SWT.OPEN);
		dialogo.setFilterExtensions(new String[] { "*.csv" }); //$NON-NLS-1$

		if (ultimoDirUsado != null && !ultimoDirUsado.isEmpty())
			dialogo.setFilterPath(ultimoDirUsado);
		else
			dialogo.setFilterPath((String) System.getProperties().get("user.home")); //$NON-NLS-1$

		// null means the dialog was cancelled.
		String pFile = dialogo.open();

		if (pFile == null)
			return;


		byte[] sobreescribir = new byte[1];

		MessageBox mb = new MessageBox(parent.getShell(), SWT.YES | SWT.NO | SWT.CANCEL);

		mb.setText("CARGAR TODAS LA TAGS ( SI ),  CARGAR SOLO NUEVAS (NO)"); //$NON-NLS-1$

		int respuesta = mb.open();

		// Only YES and NO continue. CANCEL or closing the box returns without sending anything.
		switch (respuesta) {

		case SWT.YES:
			sobreescribir[0] = (byte) 0;
			break;
		case SWT.NO:
			sobreescribir[0] = (byte) 1;
			break;
		default:
			return;
		}

		File f = new File(pFile);

		// Existence is checked only after the load mode has been chosen.
		if (!f.exists()) {
			mb = new MessageBox(parent.getShell());

			mb.setText("EL ARCHIVO NO EXISTE, ELIGE OTRO DISTINTO"); //$NON-NLS-1$
			mb.open();
			return;
		}

		try (FileInputStream fis = new FileInputStream(f)) {

			int longitud = (int) f.length();

			byte[] datos = new byte[longitud];

			fis.read(datos);

			// The upload payload is one mode byte, then "::", then the raw file bytes. The mode
			// byte is 0 when the user answers YES (load all tags) and 1 for NO (only new ones). A
			// file holding "a;b" answered NO gives the bytes 1, ':', ':', 'a', ';', 'b'.
			byte[] preDatos = UtilArray.addAll(sobreescribir, "::".getBytes()); //$NON-NLS-1$

			byte[] datosEnviar = UtilArray.addAll(preDatos, datos);
			navegador.getCliente().solicita((byte) 16, datosEnviar);

		} catch (IOException ex) {
			ex.printStackTrace();
			mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("NO SE HA PODIDO LEER EL ARCHIVO"); //$NON-NLS-1$
			mb.open();
		}

	}

	/**
	 * listener cuando pulsa descargar CSV del directorio seleccionado en el arbol
	 */

	private void listenerDescargaCSV() {

		if (arbolTags.getSelectionCount() <= 0) {
			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("ANTES DE SEGUIR DEBES DE SELECCIONAR UN DIRECTORIO"); //$NON-NLS-1$
			mb.open();
			return;
		}

		String path = getPath(arbolTags.getSelection()[0]);
		DirectorioTag raizDir = navegador.getRaizDirTag();

		// Only a directory path can be downloaded; the request carries just the path bytes.
		DirectorioTag dSel = raizDir.getDirectorio(path);

		if (dSel == null) {
			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("DEBES DE SELECCIONAR UN DIRECTORIO EN LUGAR DE UNA TAG"); //$NON-NLS-1$
			mb.open();
			return;
		}

		MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
		mb.setMessage("PROCEDEMOS A LA DESCARGA DEL ARCHIVO"); //$NON-NLS-1$
		mb.open();

		byte[] datos = path.getBytes();

		navegador.getCliente().solicita((byte) 15, datos);

	}

	private boolean veriFeUltSin() {

		// Counts whole minutes, because the integer division truncates. A gap of 15 min 59 s gives
		// 15 and still passes, while 16 minutes blocks. With the time still at 0 the result is in
		// the millions, so it always blocks.
		long minutosSinSincro = (System.currentTimeMillis() - feulSinc.getTimeInMillis()) / 60000;

		if (minutosSinSincro > 15) {

			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);

			mb.setMessage("SINCRONIZA LAS TAG ANTES DE SEGUIR"); //$NON-NLS-1$
			mb.open();

			return false;

		}
		return true;
	}

	/**
	 * Listener cuando pulsa el boton crear tag
	 */

	private void listenerCreaTag() {

		// obtenemos todo en la vista detalle
		getPropertiesTagIndividual();

		// Properties are collected first because veriPreviasCreaTag builds the path to check from
		// propertiesActiva's directorio and nombre.
		if (!veriPreviasCreaTag())
			return;

		String pathEnDetalle = propertiesActiva.getProperty("directorio") + "/" //$NON-NLS-1$ //$NON-NLS-2$
				+ propertiesActiva.getProperty("nombre"); //$NON-NLS-1$

		MessageBox mb = new MessageBox(parent.getShell(), SWT.YES | SWT.NO);
		mb.setMessage("Quieres crear la tag (" + pathEnDetalle + ")");

		int opcion = mb.open();

		if (opcion != SWT.YES)
			return;

		solicitaCrearTag();

		arbolTags.deselectAll();

		setTextoEstado("Creando la Tag  (" + pathEnDetalle + ") ", Colores.cRojo); //$NON-NLS-1$ //$NON-NLS-2$

	}

	private void listenerModificaTag() {

		// comprobamos que se puede modificar: conectado y hay algo seleccionado

		String path = veriPreviasModificaTag();
		if (path == null)
			return;

		// obtenemos todo en la vista deralle
		getPropertiesTagIndividual();

		DirectorioTag raizTag = navegador.getRaizDirTag();

		String pathEnDetalle = propertiesActiva.getProperty("directorio") + "/" //$NON-NLS-1$ //$NON-NLS-2$
				+ propertiesActiva.getProperty("nombre"); //$NON-NLS-1$

		MessageBox mb = new MessageBox(parent.getShell(), SWT.YES | SWT.NO);
		mb.setMessage("Quieres modificar la tag (" + pathEnDetalle + ")"); //$NON-NLS-1$ //$NON-NLS-2$

		int opcion = mb.open();

		if (opcion != SWT.YES)
			return;

		// The request carries the path of the selected tree item, while the confirmation shows
		// directorio/nombre from the detail panel, so a renamed tag shows its new path there.
		// Afterwards the old entry is removed from both the model and the tree.
		solicitaModificarTag(path);

		raizTag.eliminaTag(path);

		eliminaItemTag(path);

		arbolTags.deselectAll();

		setTextoEstado("Modificando la tag (" + path + ") ", Colores.cRojo); //$NON-NLS-1$ //$NON-NLS-2$

	}

	private void eliminaItemTag(String path) {

		TreeItem i = getItemByPath(path);

		if (i != null)
			i.dispose();

	}

	/** verificacion de los campos basicos de la tag */

	private boolean veriCamposBásicos() {

		// nombre
		if (((Text) camposDetalle.get("nombre")).getText().length() <= 1) { //$NON-NLS-1$

			// Nombre, directorio and dispositivo are rejected at one character or less, while
			// memoria only needs one character. The first failing field shows its message and
			// stops the check.
			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("El Nombre  no es valido"); //$NON-NLS-1$
			mb.open();
			return false;
		}

		// directorio
		if (((Text) camposDetalle.get("directorio")).getText().length() <= 1) { //$NON-NLS-1$

			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("El Directorio no es valido"); //$NON-NLS-1$
			mb.open();
			return false;
		}

		// dispositivo
		if (((Text) camposDetalle.get("dispositivo")).getText().length() <= 1) { //$NON-NLS-1$

			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("El Dispositivo no es valido"); //$NON-NLS-1$
			mb.open();
			return false;
		}

		// mmemoria
		if (((Text) camposDetalle.get("memoria")).getText().length() < 1) { //$NON-NLS-1$

			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("La memoria no es válida"); //$NON-NLS-1$
			mb.open();
			return false;
		}

		// posicion
		if (!veriNumeroCampo((Text) camposDetalle.get("posicion"), .0)) //$NON-NLS-1$
			return false;

		// numero_bit
		if (!veriNumeroCampo((Text) camposDetalle.get("numero_bit"), .0)) //$NON-NLS-1$
			return false;

		// longitud
		if (!veriNumeroCampo((Text) camposDetalle.get("longitud"), 1.)) //$NON-NLS-1$
			return false;

		// x1
		if (!veriNumeroCampo((Text) camposDetalle.get("x1"), .0)) //$NON-NLS-1$
			return false;
		// y1
		if (!veriNumeroCampo((Text) camposDetalle.get("y1"), .0)) //$NON-NLS-1$
			return false;
		// x2
		if (!veriNumeroCampo((Text) camposDetalle.get("x2"), 1.)) //$NON-NLS-1$
			return false;
		// y2
		if (!veriNumeroCampo((Text) camposDetalle.get("y2"), 1.)) //$NON-NLS-1$
			return false;

		// The numeric fields are normalised to their minimums (0, or 1 for longitud, x2 and y2),
		// and a non-numeric value fails the check.
		return true;
	}

	private boolean veriNumeroCampo(Text t, double valor) {
		if (veriNumeroMinimo(t, valor) || t.getText().equals((int) valor + "")) //$NON-NLS-1$
			return true;
		MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
		mb.setMessage("El valor (" + t.getText() + ") no es un numero valido"); //$NON-NLS-1$ //$NON-NLS-2$
		mb.open();
		return false;
	}

	/**
	 * If the text is empty, it writes the minimum and returns false. If the text is not a number,
	 * it returns false and leaves the text untouched. A value at or below the minimum, including
	 * an equal one, is rewritten as the minimum truncated to int. For example, minimum 1.0 and
	 * "0.5" give "1".
	 */
	private boolean veriNumeroMinimo(Text t, double valor) {

		String str = t.getText();

		if (str.isEmpty()) {
			t.setText((int) valor + ""); //$NON-NLS-1$
			return false;
		}

		double intReg = 0;

		try {
			intReg = Double.parseDouble(str);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}

		if (intReg <= valor)
			t.setText((int) valor + ""); //$NON-NLS-1$

		return true;

	}

	/** Verifica para crear una tag @return **/

	private boolean veriPreviasCreaTag() {

		// obtenemos el estado
		Estado estado = navegador.getEstado();

		if (!estado.isConectado()) {
			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("No estas conectado"); //$NON-NLS-1$
			mb.open();
			return false;
		}

		if (!veriCamposBásicos())
			return false;

		String pathEnDetalle = propertiesActiva.getProperty("directorio") + "/" //$NON-NLS-1$ //$NON-NLS-2$
				+ propertiesActiva.getProperty("nombre"); //$NON-NLS-1$

		Tag t = navegador.getRaizDirTag().getTag(pathEnDetalle);

		if (t != null) {

			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("La Tag (" + pathEnDetalle + ") ya existe"); //$NON-NLS-1$ //$NON-NLS-2$
			mb.open();

			return false;
		}

		return true;

	}

	/**
	 * verifica si se puede
	 * 
	 * @return el path de la tag que queremos modificar
	 */

	private String veriPreviasModificaTag() {

		// obtenemos el estado
		Estado estado = navegador.getEstado();

		if (!estado.isConectado()) {
			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("No estas conectado"); //$NON-NLS-1$
			mb.open();
			return null;
		}

		TreeItem[] seleccionados = arbolTags.getSelection();

		// hay algo seleccionado
		if (seleccionados == null || seleccionados.length <= 0) {

			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("No has seleccionado ninguna tag"); //$NON-NLS-1$
			mb.open();

			return null;
		}

		String path = getPath(seleccionados[0]);

		DirectorioTag dirRaiz = navegador.getRaizDirTag();

		Tag tag = dirRaiz.getTag(path.split("/")); //$NON-NLS-1$
		if (tag == null) {
			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("No has seleccionado ninguna tag"); //$NON-NLS-1$
			mb.open();
			return null;
		}

		return path;

	}

	private void ponEscala(Composite composite) {

		// fila0 ( cabeceras proceso - delante , scada atras)
		ponHueco(composite, "     "); //$NON-NLS-1$
		ponHueco(composite, "     "); //$NON-NLS-1$

		Label lblProceso = new Label(composite, SWT.RIGHT);
		lblProceso.setText(" PROCESO "); //$NON-NLS-1$
		lblProceso.setBackground(Colores.cFondo);
		lblProceso.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.BEGINNING;
		lblProceso.setLayoutData(gD);

		ponHueco(composite, "     "); //$NON-NLS-1$
		Label lblScada = new Label(composite, SWT.RIGHT);
		lblScada.setText(" SCADA "); //$NON-NLS-1$
		lblScada.setBackground(Colores.cFondo);
		lblScada.setForeground(Colores.cBlanco);
		gD = new GridData();
		gD.horizontalAlignment = SWT.BEGINNING;
		lblScada.setLayoutData(gD);

		// fila1 ( x1 ---al valor del proceso , y1 --a lo que va a pintar o representar
		// en la pantalla)

		ponHueco(composite, "     "); //$NON-NLS-1$

		Label lblX1 = new Label(composite, SWT.RIGHT);
		lblX1.setText(" X1 "); //$NON-NLS-1$
		lblX1.setBackground(colorFondoTag);
		lblX1.setForeground(Colores.cBlanco);
		gD = new GridData();
		gD.horizontalAlignment = GridData.END;
		gD.grabExcessHorizontalSpace = true;
		lblX1.setLayoutData(gD);

		Text txtX1_proceso = new Text(composite, SWT.LEFT);
		txtX1_proceso.setText("0"); //$NON-NLS-1$
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtX1_proceso.setLayoutData(gD);

		txtX1_proceso.addListener(SWT.KeyUp, e -> {

			String valor = txtX1_proceso.getText();

			if (valor.length() < 1)
				txtX1_proceso.setBackground(Colores.cRojo);
			else
				txtX1_proceso.setBackground(Colores.cBlanco);

		});

		camposDetalle.put("x1", txtX1_proceso); //$NON-NLS-1$

		Label lblY1 = new Label(composite, SWT.RIGHT);
		lblY1.setText(" Y1 "); //$NON-NLS-1$
		lblY1.setBackground(colorFondoTag);
		lblY1.setForeground(Colores.cBlanco);
		gD = new GridData();
		gD.horizontalAlignment = GridData.END;
		gD.grabExcessHorizontalSpace = true;
		lblY1.setLayoutData(gD);

		Text txtY1_scada = new Text(composite, SWT.LEFT);
		txtY1_scada.setText("0"); //$NON-NLS-1$
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtY1_scada.setLayoutData(gD);

		txtY1_scada.addListener(SWT.KeyUp, e -> {

			String valor = txtY1_scada.getText();

			if (valor.length() < 1)
				txtY1_scada.setBackground(Colores.cRojo);
			else
				txtY1_scada.setBackground(Colores.cBlanco);

		});

		camposDetalle.put("y1", txtY1_scada); //$NON-NLS-1$

		// fila2 ( x2 ---al valor del proceso , y2 --a lo que va a pintar o representar
		// en la pantalla)

		ponHueco(composite, "     "); //$NON-NLS-1$

		Label lblX2 = new Label(composite, SWT.RIGHT);
		lblX2.setText(" X2 "); //$NON-NLS-1$
		lblX2.setBackground(colorFondoTag);
		lblX2.setForeground(Colores.cBlanco);
		gD = new GridData();
		gD.horizontalAlignment = GridData.END;
		gD.grabExcessHorizontalSpace = true;
		lblX2.setLayoutData(gD);

		Text txtX2_proceso = new Text(composite, SWT.LEFT);
		txtX2_proceso.setText("1"); //$NON-NLS-1$
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtX2_proceso.setLayoutData(gD);

		camposDetalle.put("x2", txtX2_proceso); //$NON-NLS-1$

		txtX2_proceso.addListener(SWT.KeyUp, e -> {

			String valor = txtX2_proceso.getText();

			if (valor.length() < 1)
				txtX2_proceso.setBackground(Colores.cRojo);
			else
				txtX2_proceso.setBackground(Colores.cBlanco);

		});

		Label lblY2 = new Label(composite, SWT.RIGHT);
		lblY2.setText(" Y2 "); //$NON-NLS-1$
		lblY2.setBackground(colorFondoTag);
		lblY2.setForeground(Colores.cBlanco);
		gD = new GridData();
		gD.horizontalAlignment = GridData.END;
		gD.grabExcessHorizontalSpace = true;
		lblY2.setLayoutData(gD);

		Text txtY2_scada = new Text(composite, SWT.LEFT);
		txtY2_scada.setText("1"); //$NON-NLS-1$
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtY2_scada.setLayoutData(gD);

		txtY2_scada.addListener(SWT.KeyUp, e -> {

			String valor = txtY2_scada.getText();

			if (valor.length() < 1)
				txtY2_scada.setBackground(Colores.cRojo);
			else
				txtY2_scada.setBackground(Colores.cBlanco);

		});

		camposDetalle.put("y2", txtY2_scada); //$NON-NLS-1$

	}

	/**
	 * 
	 * tag_indirecta ponemos una etiqueta indicando que es la tag indirecta .
	 * 
	 */

	private void ponIndirecta(Composite composite) {
		// Several pon* methods add their widgets to detalleTag rather than to the composite
		// argument, so detalleTag must be assigned before they run.
		Label lblIndirecta = new Label(detalleTag, SWT.RIGHT);
		lblIndirecta.setText(" TAG INDIRECTA "); //$NON-NLS-1$
		lblIndirecta.setBackground(colorFondoTag);
		lblIndirecta.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblIndirecta.setLayoutData(gD);

		Text txtIndirecta = new Text(detalleTag, SWT.LEFT);
		txtIndirecta.setText(""); //$NON-NLS-1$
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtIndirecta.setLayoutData(gD);

		camposDetalle.put("tag_indirecta", txtIndirecta); //$NON-NLS-1$

	}

	/**
	 * 
	 * numero_bit ponemos una etiqueta indicando que es el numero de bit .
	 * 
	 */

	private void ponBit(Composite composite) {

		Label lblBit = new Label(composite, SWT.RIGHT);
		lblBit.setText(" BIT "); //$NON-NLS-1$
		lblBit.setBackground(colorFondoTag);
		lblBit.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblBit.setLayoutData(gD);

		Text txtBit = new Text(composite, SWT.LEFT);
		txtBit.setText("0"); //$NON-NLS-1$
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtBit.setLayoutData(gD);

		txtBit.addListener(SWT.KeyUp, e -> {

			String valor = txtBit.getText();

			if (valor.length() < 1)
				txtBit.setBackground(Colores.cRojo);
			else
				txtBit.setBackground(Colores.cBlanco);

			try {

				Double.valueOf(Double.parseDouble(valor));

			} catch (NumberFormatException ex) {

				// The check above accepts anything parseDouble takes, so "1.5" stays as typed. The
				// repair uses integer trimming, so "1.5x" is cut back through "1.5" and "1." down
				// to "1".
				txtBit.setText(recortaANumeroInteger(valor) + ""); //$NON-NLS-1$

				txtBit.setSelection(txtBit.getText().length());

				if (txtBit.getText().length() < 1)
					txtBit.setBackground(Colores.cRojo);
			}

		});

		camposDetalle.put("numero_bit", txtBit); //$NON-NLS-1$

	}

	/**
	 * 
	 * longitud ponemos una etiqueta indicando que es la longitud .
	 * 
	 */

	private void ponLongitud(Composite composite) {
		Label lblLongitud = new Label(composite, SWT.RIGHT);
		lblLongitud.setText(" LONGITUD "); //$NON-NLS-1$
		lblLongitud.setBackground(colorFondoTag);
		lblLongitud.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblLongitud.setLayoutData(gD);

		Text txtLongitud = new Text(composite, SWT.LEFT);
		txtLongitud.setText("1"); //$NON-NLS-1$
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtLongitud.setLayoutData(gD);

		txtLongitud.addListener(SWT.KeyUp, e -> {

			String valor = txtLongitud.getText();

			if (valor.length() < 1)
				txtLongitud.setBackground(Colores.cRojo);
			else
				txtLongitud.setBackground(Colores.cBlanco);

			try {

				Double.valueOf(Double.parseDouble(valor));

			} catch (NumberFormatException ex) {

				// Same rule as the bit field: decimals typed cleanly are kept, and a broken entry
				// is cut back to its longest integer prefix.
				txtLongitud.setText(recortaANumeroInteger(valor) + ""); //$NON-NLS-1$

				txtLongitud.setSelection(txtLongitud.getText().length());

				if (txtLongitud.getText().length() < 1)
					txtLongitud.setBackground(Colores.cRojo);
			}

		});

		camposDetalle.put("longitud", txtLongitud); //$NON-NLS-1$

	}

	/**
	 * 
	 * posicion ponemos una etiqueta indicando que es la posicion .
	 * 
	 */

	private void ponPosicion(Composite composite) {

		Label lblPosicion = new Label(detalleTag, SWT.RIGHT);
		lblPosicion.setText(" POSICION "); //$NON-NLS-1$
		lblPosicion.setBackground(colorFondoTag);
		lblPosicion.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblPosicion.setLayoutData(gD);

		Text txtPosicion = new Text(detalleTag, SWT.LEFT);
		txtPosicion.setText("0"); //$NON-NLS-1$
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtPosicion.setLayoutData(gD);

		txtPosicion.addListener(SWT.KeyUp, e -> {

			String valor = txtPosicion.getText();

			if (valor.length() < 1)
				txtPosicion.setBackground(Colores.cRojo);
			else
				txtPosicion.setBackground(Colores.cBlanco);

			try {

				Double.valueOf(Double.parseDouble(valor));

			} catch (NumberFormatException ex) {

				// Same rule as the bit field: a broken entry is cut back to its longest integer
				// prefix, and an empty result turns red.
				txtPosicion.setText(recortaANumeroInteger(valor) + ""); //$NON-NLS-1$
				txtPosicion.setSelection(txtPosicion.getText().length());

				if (txtPosicion.getText().length() < 1)
					txtPosicion.setBackground(Colores.cRojo);
			}

		});

		camposDetalle.put("posicion", txtPosicion); //$NON-NLS-1$

	}

	/**
	 * 
	 * TIPO ponemos una etiqueta indicando que es el tipo de datos.
	 * 
	 */

	private void ponTipo(Composite composite) {

		Label lblTipo = new Label(detalleTag, SWT.RIGHT);
		lblTipo.setText(" TIPO DE DATOS "); //$NON-NLS-1$
		lblTipo.setBackground(colorFondoTag);
		lblTipo.setForeground(Colores.cBlanco);

		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblTipo.setLayoutData(gD);

		Combo cmbTipo = new Combo(detalleTag, SWT.NONE);
		// 18 entries, indexes 0 to 17. cargaDetalleTag selects by this index.
		for (int j = 0; j < 18; j++) {
			cmbTipo.add(UtilTag.getNombreTipoDato(j));
		}
		cmbTipo.select(0);

		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		cmbTipo.setLayoutData(gD);

		camposDetalle.put("tipo", cmbTipo); //$NON-NLS-1$

	}

	/**
	 * 
	 * MEMORIA ponemos una etiqueta indicando que es la memoria .
	 * 
	 */

	private void ponMemoria(Composite composite) {

		Label lblMemoria = new Label(detalleTag, SWT.RIGHT);
		lblMemoria.setText(" MEMORIA "); //$NON-NLS-1$
		lblMemoria.setBackground(colorFondoTag);
		lblMemoria.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblMemoria.setLayoutData(gD);

		Text txtMemoria = new Text(detalleTag, SWT.LEFT);
		txtMemoria.setText("M"); //$NON-NLS-1$
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtMemoria.setLayoutData(gD);

		txtMemoria.addListener(SWT.KeyUp, e -> {

			if (txtMemoria.getText().length() < 1)
				txtMemoria.setBackground(Colores.cRojo);
			else
				txtMemoria.setBackground(Colores.cBlanco);

		});

		camposDetalle.put("memoria", txtMemoria); //$NON-NLS-1$
		// Setting the last-sync time to 0 makes veriFeUltSin reject create and modify until
		// setFeulSinc gets a real timestamp. This call writes lblfeUlSinc, which is built in
		// createToolBar, so the toolbar must exist before the detail panel is created.
		setFeulSinc(0);

	}

	/**
	 * 
	 * HabilitarEscritura ponemos un checkbox para activar la opcion.
	 * 
	 */

	private void ponEscrituraEventos(Composite composite) {

		// escritura evento
		Button btnEscritura = new Button(detalleTag, SWT.CHECK);
		btnEscritura.setBackground(colorFondoTag);
		btnEscritura.setForeground(Colores.cBlanco);
		btnEscritura.setText("ACTIVAR ESCRITURA"); //$NON-NLS-1$
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		btnEscritura.setLayoutData(gD);

		camposDetalle.put("HabilitarEscritura", btnEscritura); //$NON-NLS-1$

		Button btnEvento = new Button(detalleTag, SWT.CHECK);
		btnEvento.setText("ACTIVAR EVENTO"); //$NON-NLS-1$
		btnEvento.setBackground(colorFondoTag);
		btnEvento.setForeground(Colores.cBlanco);
		gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		btnEvento.setLayoutData(gD);

		camposDetalle.put("HabilitarEvento", btnEvento); //$NON-NLS-1$
	}

	/**
	 * 
	 * DISPOSITIVO ponemos una etiqueta indicando que es el dispositivo.
	 * 
	 */

	private void ponDispositivo(Composite composite) {

		Label lblDisp = new Label(composite, SWT.RIGHT);
		lblDisp.setText(" DISPOSITIVO "); //$NON-NLS-1$
		lblDisp.setBackground(colorFondoTag);
		lblDisp.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblDisp.setLayoutData(gD);

		Text txtDisp = new Text(composite, SWT.LEFT);
		txtDisp.setText("local"); //$NON-NLS-1$
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtDisp.addListener(SWT.KeyUp, e -> {
			if (txtDisp.getText().length() < 1)
				txtDisp.setBackground(Colores.cRojo);
			else
				txtDisp.setBackground(Colores.cBlanco);
		});

		txtDisp.setLayoutData(gD);

		camposDetalle.put("dispositivo", txtDisp); //$NON-NLS-1$

	}

	/**
	 * 
	 * RegistroFrecuencia ponemos el checkbox de registro y su frecuencia .
	 * 
	 */

	private void ponRegistro(Composite composite) {

		Button btnOnReg = new Button(composite, SWT.CHECK);
		btnOnReg.setBackground(colorFondoTag);
		btnOnReg.setForeground(Colores.cBlanco);

		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		btnOnReg.setLayoutData(gD);
		btnOnReg.setText("Activar"); //$NON-NLS-1$
		camposDetalle.put("HabilitarRegistro", btnOnReg); //$NON-NLS-1$

		// FRECUENCIA ( m (minutos ) , s ( segundos ) , h ( horas )

		Label lblDesc = new Label(composite, SWT.RIGHT);
		lblDesc.setText(" FRECUENCIA "); //$NON-NLS-1$
		lblDesc.setBackground(colorFondoTag);
		lblDesc.setForeground(Colores.cBlanco);
		gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblDesc.setLayoutData(gD);

		Text txtFre = new Text(composite, SWT.LEFT);
		txtFre.setText("0"); //$NON-NLS-1$

		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtFre.setLayoutData(gD);

		txtFre.addListener(SWT.KeyUp, e -> {

			String valor = txtFre.getText();

			if (valor.length() < 1)
				txtFre.setBackground(Colores.cRojo);
			else
				txtFre.setBackground(Colores.cBlanco);

			try {

				Double.valueOf(Double.parseDouble(valor));

			} catch (NumberFormatException ex) {

				// Unlike the integer fields, a broken frequency keeps its decimal part: "2.5s"
				// becomes "2.5".
				txtFre.setText(recortaANumeroDouble(valor) + ""); //$NON-NLS-1$

				txtFre.setSelection(txtFre.getText().length());

				if (txtFre.getText().length() < 1)
					txtFre.setBackground(Colores.cRojo);
			}
		});

		camposDetalle.put("RegistroFrecuencia", txtFre); //$NON-NLS-1$

		Combo cmbRegUds = new Combo(composite, SWT.NONE);
		// Index 0 is seconds, 1 minutes and 2 hours.
		cmbRegUds.add("s"); //$NON-NLS-1$
		cmbRegUds.add("m"); //$NON-NLS-1$
		cmbRegUds.add("h"); //$NON-NLS-1$
		cmbRegUds.select(0);

		camposDetalle.put("RegistroUnidades", cmbRegUds); //$NON-NLS-1$

	}

	/**
	 * Elimina lo necesario de un numero , por ejemplo si partimos del valor
	 * "0.32dd" lo convertira en "0.32"
	 * 
	 * @param valor string creado por el usuario
	 * @return el valor al valorN mas alto
	 */

	private String recortaANumeroDouble(String valor) {

		String valorN = valor;

		// Drops one trailing character at a time until parseDouble accepts the rest. "0.32dd"
		// stops at "0.32d", because Java accepts a trailing d or f suffix. "abc" ends as "".
		while (valorN != null) {

			if (valorN.isEmpty())
				return ""; //$NON-NLS-1$

			try {
				Double.valueOf(Double.parseDouble(valorN));
				return valorN;
			} catch (NumberFormatException ex) {

				if (valorN.length() <= 1)
					return ""; //$NON-NLS-1$

				valorN = valorN.substring(0, valorN.length() - 1);
			}

		}

		return ""; //$NON-NLS-1$

	}

	/**
	 * Elimina lo necesario de un numero , por ejemplo si partimos del valor "32dd"
	 * lo convertira en "32"
	 * 
	 * @param valor string creado por el usuario
	 * @return el valor al valorN mas alto
	 */

	private String recortaANumeroInteger(String valor) {

		String valorN = valor;

		// Same trimming, but against Long.parseLong. "32dd" becomes "32", and "-" or "x" becomes
		// "". Digit strings beyond the long range also shrink: twenty nines lose two digits,
		// because nineteen nines already exceed 9223372036854775807.
		while (valorN != null) {

			if (valorN.isEmpty())
				return ""; //$NON-NLS-1$

			try {
				Long.valueOf(Long.parseLong(valorN));
				return valorN;
			} catch (NumberFormatException ex) {

				if (valorN.length() <= 1)
					return ""; //$NON-NLS-1$

				valorN = valorN.substring(0, valorN.length() - 1);
			}

		}

		return ""; //$NON-NLS-1$

	}

	/**
	 * Genera una cabecera de apartado CABECERA GENERALES o OPC , esta cabecera
	 * ocupara las cinco primeras columnas
	 * 
	 * @param composite el composite donde crearemos la cabecera
	 * @param texto     una claro referNTE AL APARTADO
	 */

	private void ponCabeceraApartado(Composite composite, String texto) {

		Label lbl = new Label(detalleTag, SWT.LEFT);
		lbl.setText(texto);

		lbl.setBackground(Colores.cFondo);

		lbl.setForeground(Colores.cBlanco);
		GridData gD = new GridData(GridData.FILL_HORIZONTAL);
		gD.horizontalSpan = 5;
		lbl.setLayoutData(gD);

	}

	/**
	 * 
	 * DESCRIPCION ponemos una etiqueta indicando que es la descripcion.
	 * 
	 */

	private void ponDescripcion(Composite composite) {

		Label lblDesc = new Label(detalleTag, SWT.RIGHT);
		lblDesc.setText(" DESCRIPCION "); // etiqueta descripcion //$NON-NLS-1$
		lblDesc.setBackground(colorFondoTag);
		lblDesc.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblDesc.setLayoutData(gD);

		Text txtDesc = new Text(detalleTag, SWT.LEFT);
		txtDesc.setText("descripcion"); // textbox descripcion //$NON-NLS-1$

		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		gD.horizontalSpan = 3;
		txtDesc.setLayoutData(gD);

		txtDesc.addListener(SWT.KeyUp, e -> {

			String t = txtDesc.getText();

			if (t.length() < 1)
				txtDesc.setBackground(Colores.cRojo);
			else
				txtDesc.setBackground(Colores.cBlanco);
		});

		// quita los separadores del protocolo y caracteres no permitidos
		txtDesc.addListener(SWT.KeyUp, e -> {
			// "::" and "%%" are the separators of the create and modify payloads, so they are
			// stripped from the description along with "<", ">" and "&".
			String texto = txtDesc.getText();

			if (texto.contains("::")) //$NON-NLS-1$
				txtDesc.setText(texto = texto.replace("::", "")); //$NON-NLS-1$ //$NON-NLS-2$

			if (texto.contains("%%")) //$NON-NLS-1$
				txtDesc.setText(texto = texto.replace("%%", "")); //$NON-NLS-1$ //$NON-NLS-2$

			if (texto.contains("<")) //$NON-NLS-1$
				txtDesc.setText(texto = texto.replace("<", "")); //$NON-NLS-1$ //$NON-NLS-2$

			if (texto.contains(">")) //$NON-NLS-1$
				txtDesc.setText(texto = texto.replace(">", "")); //$NON-NLS-1$ //$NON-NLS-2$

			if (texto.contains("&")) //$NON-NLS-1$
				txtDesc.setText(texto = texto.replace("&", "")); //$NON-NLS-1$ //$NON-NLS-2$

		});

		camposDetalle.put("descripcion", txtDesc); //$NON-NLS-1$

	}

	/**
	 * 
	 * LOG ponemos una etiqueta indicando que es el log.
	 * 
	 */

	private void ponLog(Composite composite) {

		Label lblLog = new Label(detalleTag, SWT.RIGHT);
		lblLog.setText(" LOG "); // log //$NON-NLS-1$
		lblLog.setBackground(colorFondoTag);
		lblLog.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblLog.setLayoutData(gD);

		Text txtLog = new Text(detalleTag, SWT.LEFT);
		txtLog.setText("log"); // textbox log //$NON-NLS-1$

		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		gD.horizontalSpan = 3;

		txtLog.setLayoutData(gD);
		camposDetalle.put("log", txtLog); //$NON-NLS-1$

	}

	/**
	 * Pone un hueco en la table
	 * 
	 * @param espacios un string formado por espacios
	 */

	public void ponHueco(Composite composite, String espacios) {
		Label l = new Label(composite, SWT.NONE);
		l.setBackground(composite.getBackground());
		l.setText(espacios);
	}

	/**
	 * 
	 * DIRECTORIO ponemos una etiqueta indicando que es el directorio.
	 * 
	 */

	private void ponDirectorio(Composite composite) {

		Label lblDir = new Label(composite, SWT.RIGHT);
		lblDir.setText(" DIRECTORIO "); //$NON-NLS-1$
		lblDir.setBackground(colorFondoTag);
		lblDir.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblDir.setLayoutData(gD);

		Text txtDir = new Text(composite, SWT.LEFT);
		txtDir.setText("directorio"); //$NON-NLS-1$
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtDir.setLayoutData(gD);
		camposDetalle.put("directorio", txtDir); //$NON-NLS-1$

		// al perder el foco borra el directorio si no cumple el patron

		txtDir.addListener(SWT.FocusOut, e -> {

			String valor = txtDir.getText();
			// Leaving the field clears it unless it matches TagCSV.patrones[1]. The KeyUp listener
			// below only colours it.
			if (!valor.matches(TagCSV.patrones[1]))
				txtDir.setText(""); //$NON-NLS-1$

		});

		txtDir.addListener(SWT.KeyUp, e -> {

			if (txtDir.getText().length() == 0)
				txtDir.setBackground(Colores.cRojo);

			int pos = txtDir.getCaretPosition();

			// corremos el riesgo de que el usuario pase pos-1 saltandose los caracteres
			// especiales

			String valor = txtDir.getText();

			// The directory is forced to lower case. The caret is put back because setText moves
			// it, and the early return leaves the pattern check to the next key release.
			String valorMy = valor.toLowerCase();

			if (!valor.equals(valorMy)) {
				txtDir.setText(valorMy);
				txtDir.setSelection(pos);
				return;

			}

			if (valor.matches(TagCSV.patrones[1]))
				txtDir.setBackground(Colores.cBlanco);
			else
				txtDir.setBackground(Colores.cRojo);

		});

	}

	/**
	 * Pone el nombre en el composite
	 * 
	 * @composite donde se pone el nombre
	 */

	private void ponNombre(Composite composite) {

		Label lblNombre = new Label(detalleTag, SWT.RIGHT);
		lblNombre.setText(" NOMBRE "); //$NON-NLS-1$
		lblNombre.setBackground(colorFondoTag);
		lblNombre.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;

		lblNombre.setLayoutData(gD);

		Text txtNombre = new Text(detalleTag, SWT.LEFT);

		txtNombre.setText("nombre"); //$NON-NLS-1$
		txtNombre.setToolTipText(TagCSV.mensajeError[0]);

		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtNombre.setLayoutData(gD);

		camposDetalle.put("nombre", txtNombre); //$NON-NLS-1$

		// al perder el foco --> solo acepta una expresión regular estricta

		txtNombre.addListener(SWT.FocusOut, e -> {

			String valor = txtNombre.getText();
			// Leaving the field clears it unless it matches TagCSV.patrones[0].
			if (!valor.matches(TagCSV.patrones[0]))
				txtNombre.setText(""); //$NON-NLS-1$

		});

		// al soltar tecla -> comprueba el patron y pone la primera letra en mayuscula.

		txtNombre.addListener(SWT.KeyUp, e -> {

			if (txtNombre.getText().length() == 0)
				txtNombre.setBackground(Colores.cRojo);

			int pos = txtNombre.getCaretPosition();

			String valor = txtNombre.getText();

			if (valor.isBlank() || valor.isEmpty())
				return;

			// Upper-cases only the first letter, e.g. "abc" becomes "Abc". Blank text returned
			// above without recolouring.
			String valorMy = valor.substring(0, 1).toUpperCase() + valor.substring(1, valor.length());

			if (!valor.equals(valorMy)) {
				txtNombre.setText(valorMy);
				txtNombre.setSelection(pos);
				return;
			}

			if (valor.matches(TagCSV.patrones[0]))
				txtNombre.setBackground(Colores.cBlanco);
			else
				txtNombre.setBackground(Colores.cRojo);

		});

	}

	/** Crea los menus contextuales diferentes , tag,directorio,root etc... */

	private void createMenus(Composite parent) {

		menu = new Menu(arbolTags.getShell(), SWT.POP_UP);

		// copiaPath
		copiaPath = new MenuItem(menu, SWT.PUSH);
		copiaPath.setText("PATH"); //$NON-NLS-1$

		copiaPath.addListener(SWT.Selection, e -> {

			if (arbolTags.getSelection().length <= 0)
				return;

			TreeItem t = arbolTags.getSelection()[0];
			String path = getPath(t);

			// copia al sistema

			StringSelection selection = new StringSelection(path);
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(selection, selection);

		});

		new MenuItem(menu, SWT.SEPARATOR);

		// menu contextual arbol
		arbolTags.setMenu(menu);

		// eliminar directorio tag
		MenuItem eliminar = new MenuItem(menu, SWT.PUSH);
		eliminar.setText("ELIMINAR"); //$NON-NLS-1$

		eliminar.addListener(SWT.Selection, e -> {
			listenerEliminaTag();
		});

		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem descargaCSV = new MenuItem(menu, SWT.PUSH);
		descargaCSV.setText("DESCARGAR CSV"); //$NON-NLS-1$

		descargaCSV.addListener(SWT.Selection, e -> {
			listenerDescargaCSV();
		});

		// deshabilita la descarga csv si el elemento seleccionado es una tag.

		menu.addMenuListener(new MenuAdapter() {

			@Override
			public void menuShown(MenuEvent e) {

				if (arbolTags.getSelection().length <= 0)
					return;

				TreeItem i = arbolTags.getSelection()[0];

				DirectorioTag raizDir = navegador.getRaizDirTag();

				String path = getPath(i);

				DirectorioTag dSel = raizDir.getDirectorio(path);
				Tag tSel = raizDir.getTag(path);

				if (dSel != null && tSel == null) {
					// si puede dar opcion de descarga ya ha pasado por las comprobaciones
				}

				else if (dSel == null && tSel != null) {
					// Download is disabled only when the selection is a tag. menuHidden re-enables
					// it, so every showing of the menu starts with it enabled.
					descargaCSV.setEnabled(false);

				}

			}

			@Override
			public void menuHidden(MenuEvent e) {
				descargaCSV.setEnabled(true);
			}

		});

	}

	// listener eliminar directorio tag o tag en si

	private void listenerEliminaTag() {

		if (arbolTags.getSelection().length <= 0)
			return;

		TreeItem i = arbolTags.getSelection()[0];

		String path = getPath(i);

		DirectorioTag dirRaiz = navegador.getRaizDirTag();

		// A tag with this path is handled first. Only when no tag matches is the path treated as a
		// directory.
		Tag itTag = dirRaiz.getTag(path);
		if (itTag != null) {

			MessageBox mb = new MessageBox(parent.getShell(), SWT.YES | SWT.NO);
			mb.setMessage("Quieres eliminar  la tag (" + path + ")"); //$NON-NLS-1$ //$NON-NLS-2$

			int opcion = mb.open();

			if (opcion != SWT.YES)
				return;

			ClienteSpgn c = navegador.getCliente();
			// The model entry and the tree item are removed locally right after the request is
			// sent.
			c.solicita((byte) 13, path.getBytes());
			dirRaiz.eliminaTag(path);
			i.dispose();

			arbolTags.deselectAll();
			setTextoEstado("Eliminando la tag(" + path + ") ", Colores.cRojo); //$NON-NLS-1$ //$NON-NLS-2$

			return;

		}

		DirectorioTag itDir = dirRaiz.getDirectorio(path);

		if (itDir != null) {

			MessageBox mb = new MessageBox(parent.getShell(), SWT.YES | SWT.NO);
			mb.setMessage("Quieres eliminar el directorio  (" + path + ") y todo su contenido"); //$NON-NLS-1$//$NON-NLS-2$

			int opcion = mb.open();

			if (opcion != SWT.YES)
				return;

			ClienteSpgn c = navegador.getCliente();
			c.solicita((byte) 14, path.getBytes());
			dirRaiz.eliminaDir(path);

			eliminaItemRecursivamente(path);
			arbolTags.deselectAll();

			setTextoEstado("Eliminando el directorio (" + path + ") ", Colores.cRojo); //$NON-NLS-1$ //$NON-NLS-2$

			return;

		}

	}

	// elimina todos los items en cascada

	private void eliminaItemRecursivamente(TreeItem item) {

		// Always takes child 0, because disposing a child shifts the rest down. Children are
		// disposed before their parent.
		while (item.getItemCount() > 0) {

			TreeItem itAct = item.getItem(0);

			eliminaItemRecursivamente(itAct);
		}

		item.dispose();

	}

	private void eliminaItemRecursivamente(String path) {

		eliminaItemRecursivamente(getItemByPath(path));

	}

	/**
	 * Solicita crear una TAG con los datos almacenados dentro del mapa
	 * propertiesActiva ,
	 */

	private void solicitaCrearTag() {

		String datos = ""; //$NON-NLS-1$

		boolean priIte = true;

		// The create payload has no leading path. Entries are joined by "::" and each key is
		// joined to its value by "%%", e.g. "nombre%%X::directorio%%a/b". Directory and name
		// travel as ordinary entries.
		for (Map.Entry<Object, Object> param : propertiesActiva.entrySet()) {

			if (!priIte)
				datos += "::"; //$NON-NLS-1$

			datos += param.getKey() + "%%" + param.getValue(); //$NON-NLS-1$ //$NON-NLS-2$
			priIte = false;

		}

		// ahora realiza su request

		ClienteSpgn cl = navegador.getCliente();
		cl.solicita((byte) 12, datos.getBytes());

		return;

	}

	/**
	 * Solicita modificar la TAG del path con los datos almacenados dentro del mapa
	 * propertiesActiva ,
	 */

	private void solicitaModificarTag(String path) {

		String datos = path;

		// The payload is the selected path, then "::key%%value" for each property. For example,
		// path "a/b" with nombre=X and tipo=3 gives "a/b::nombre%%X::tipo%%3". Entry order follows
		// the Properties hash order, not the order the fields were added.
		for (Map.Entry<Object, Object> param : propertiesActiva.entrySet()) {
			datos += "::" + param.getKey() + "%%" + param.getValue(); //$NON-NLS-1$//$NON-NLS-2$
		}

		// solicita modificar
		ClienteSpgn cl = navegador.getCliente();
		cl.solicita((byte) 11, datos.getBytes());

	}

	void setImage(Widget w, Image imagen) {

		if (w instanceof Button) {

			Button b = (Button) w;
			b.setImage(imagen);

			b.addDisposeListener(evento -> {
				b.getImage().dispose();
			});

		} else if (w instanceof ToolItem) {
			Button b = (Button) w;
			b.setImage(imagen);

			b.addDisposeListener(evento -> {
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

	private void createToolBar(Composite parent) {
		tb = new ToolBar(parent, SWT.WRAP);
		tb.setBounds(0, 0, parent.getBounds().width, 20);
		tb.setBackground(colorFondoTag);

		// actualizar

		btnActualizar = new ToolItem(tb, SWT.FLAT | SWT.PUSH);
		Image imagen = getImage(display, "/icons/spgn/png/actualizarRojo.png16x16.png"); //$NON-NLS-1$

		// actualizar tags
		btnActualizar.setToolTipText("REFRESCAR"); //$NON-NLS-1$

		btnActualizar.setImage(imagen);

		btnActualizar.addListener(SWT.Selection, e -> {

			// si no hay navegador relanzamos
			if (getNavegador() == null)
				setNavegador(null);

			// The sync requests are sent from a separate thread, not from the SWT event thread.
			Thread tr = new Thread() {
				@Override
				public void run() {
					listenerSincronizaTags();
				}
			};

			tr.start();

		});

		btnActualizar.addDisposeListener(e -> {
			btnActualizar.getImage().dispose();
		});

		// buscar

		btnBuscar = new ToolItem(tb, SWT.PUSH);
		btnBuscar.setToolTipText("BUSCAR , escribe al menos tres caracteres"); //$NON-NLS-1$
		imagen = getImage(display, "/icons/spgn/png/fondos/embudo16x16.png"); //$NON-NLS-1$
		btnBuscar.setImage(imagen);

		btnBuscar.addDisposeListener(e -> {
			btnBuscar.getImage().dispose();
		});

		btnBuscar.addListener(SWT.Selection, e -> {
			listenerBuscaTag();
		});


		ToolItem sep = new ToolItem(tb, SWT.SEPARATOR);
		sep.setWidth(100);

		txtBuscar = new Text(tb, SWT.LEFT);
		txtBuscar.setText(""); //$NON-NLS-1$

		sep.setControl(txtBuscar);

		txtBuscar.addListener(SWT.KeyDown, e -> {
			// 13 is the main Enter key; 16777296 is SWT.KEYPAD_CR (SWT.KEYCODE_BIT + 80), the
			// keypad Enter.
			if (e.keyCode == 13 || e.keyCode == 16777296) // intro en teclado
				listenerBuscaTag();
		});

		lblEstado = new Label(tb, SWT.NONE);
		lblEstado.setText(""); //$NON-NLS-1$

		lblfeUlSinc = new Label(tb, SWT.NONE);

		tb.addListener(SWT.Resize, e -> {

		});

	}

	private void listenerBuscaTag() {

		String txtB = txtBuscar.getText();

		TreeItem tRaiz = getRaiz();

		// An empty search clears all highlights. One or two characters only warns and collapses
		// the tree. Three or more run the search.
		if (txtB.length() <= 0) {
			cambiaColorRecursivamente(tRaiz, Colores.cBlanco);
			return;
		}
		if (txtB.length() < 3) {
			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("Escribe al menos tres caracteres para buscar"); //$NON-NLS-1$
			mb.open();
			contraeItemsRecursivamente(tRaiz);
			return;
		}

		int encontradas = 0;

		// contraemos recursivamente
		contraeItemsRecursivamente(tRaiz);

		// buscamos recursivamente

		encontradas += buscaRecursivamente(tRaiz, txtB);

		MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);

		if (encontradas > 0)
			mb.setMessage("se han encontrado " + encontradas + " coincidencias"); //$NON-NLS-1$ //$NON-NLS-2$
		else
			mb.setMessage("No se han encontrado coincidencias"); //$NON-NLS-1$
		mb.open();

	}

	// expande el items que contenga el texto

	private int buscaRecursivamente(TreeItem t, String txtB) {

		int encontradas = 0;

		TreeItem[] hijos = t.getItems();

		if (hijos.length <= 0)
			return 0;

		for (int i = 0; i < hijos.length; i++) {

			// Descendants are searched before the item itself, so a directory and the matching
			// items inside it all count. "bomba" matching a directory "bombas" and two tags in it
			// gives 3. Matching ignores case, non-matches are reset to white, and the root item is
			// never tested.
			encontradas += buscaRecursivamente(hijos[i], txtB);

			String txItem = hijos[i].getText().toLowerCase();

			String txBs = txtB.toLowerCase();

			if (txItem.contains(txBs)) {
				hijos[i].setBackground(Colores.cRojo);
				expandeHaciaAtras(hijos[i]);
				encontradas++;

				continue;
			}

			hijos[i].setBackground(Colores.cBlanco);

		}

		return encontradas;
	}

	private void expandeHaciaAtras(TreeItem t) {

		TreeItem tP = t.getParentItem();

		if (tP == null)
			return;
		// Recursing first expands the outermost ancestor before the inner ones.
		expandeHaciaAtras(tP);
		tP.setExpanded(true);

	}

	public void cambiaColorRecursivamente(TreeItem t, Color c) {

		TreeItem[] hijos = t.getItems();

		if (hijos.length <= 0)
			return;

		for (int i = 0; i < hijos.length; i++) {

			hijos[i].setBackground(c);

			cambiaColorRecursivamente(hijos[i], c);
		}

	}

	public void contraeItemsRecursivamente(TreeItem t) {

		TreeItem[] hijos = t.getItems();

		if (hijos.length <= 0)
			return;

		for (int i = 0; i < hijos.length; i++) {

			// Children are collapsed before their parent. The item passed in keeps its own state.
			contraeItemsRecursivamente(hijos[i]);
			hijos[i].setExpanded(false);

		}

	}

	/** listener pulsado sincronizacion de tags */

	public void listenerSincronizaTags() {

		if (navegador == null)
			setNavegador(null);

		if (navegador == null)
			return;

		// Si no estamos conectados no se solicita nada.

		Directorio d = navegador.getRaizLocal();

		if (!d.isConectado())
			return;

		// solicita sincronizar

		ClienteSpgn cl = navegador.getCliente();
		// Both requests carry no payload, and 8 is sent before 7. Nothing is sent while the local
		// root reports not connected.
		cl.solicita((byte) 8, null);
		cl.solicita((byte) 7, null);

	}

	@Override
	public void setFocus() {

	}

	public VistaNavegador getNavegador() {
		return navegador;
	}

	public void setNavegador(VistaNavegador navegador) {
		this.navegador = navegador;
	}

	/**
	 * Crea un item del directorio lo añade al parent y lo devuelve
	 * 
	 * @param path variable ej.: ["modulos","nodoverificar","tramo","fichero"]
	 * @return el item final, o null si se han tenido que crear items intermedios
	 */

	public TreeItem creaItemTag(TreeItem parent, String[] path, int tipo) {
		try {

			TreeItem[] hijosActuales = parent.getItems();

			// -comprobamos si ya existe

			for (TreeItem t : hijosActuales) {
				// The existing-child match is case-sensitive, so "beta" and "Beta" end up as
				// separate siblings.
				if (t.getText().equals(path[0])) {

					// si ya existe y es el ultimo del path lo devolvemos
					if (path.length == 1) {

						return t;
					}

					return creaItemTag(t, Arrays.copyOfRange(path, 1, path.length), tipo);

				}
			}

			// - no hemos encontrado el item, lo creamos en orden alfabetico
			if (path.length == 1) {

				// Insertion is alphabetical, ignoring case. With children "Alfa" and "Gamma",
				// inserting "beta" gives index 1, and a name equal to an existing one goes after
				// it.
				int posicion = getPosicionInsertar(path[0], parent);

				TreeItem t = new TreeItem(parent, SWT.NONE, posicion);
				t.setText(path[0]);

				return t;

			}

			// añadimos el nodo intermedio y seguimos con el resto del path

			int posicion = getPosicionInsertar(path[0], parent);

			TreeItem t = new TreeItem(parent, SWT.NONE, posicion);
			t.setText(path[0]);

			creaItemTag(t, Arrays.copyOfRange(path, 1, path.length), tipo);

			return null;

		} catch (Exception e) {
			// Any failure while building the branch is printed and ends as null.
			e.printStackTrace();
		}

		return null;

	}

	private int getPosicionInsertar(String nombre, TreeItem parent) {

		for (int i = 0; i < parent.getItemCount(); i++) {

			String actual = parent.getItem(i).getText();
			if (actual.compareToIgnoreCase(nombre) > 0)

				return i;

		}

		// No child sorts after the name, so it is appended at the end.
		return parent.getItemCount();

	}

	/**
	 * genera la imagen adecuada seguna el tipo de fichero
	 * 
	 * @param tipo 0 -> directorio 1 -> tag
	 * @return respectiva imagen
	 */

	protected Image getImagenByTipo(int tipo, Display display, int fiabilidad) {

		// Returns null once the display is disposed; callers pass that straight to setImage.
		if (display.isDisposed())
			return null;

		try {
			switch (tipo) {

			case 0: // directorio

				// The threshold is 90: a value below it gets the warning icon. Each icon is
				// created once, cached in its field and disposed in dispose(), so callers must not
				// dispose what this returns.
				if (fiabilidad >= 90) {
					if (imgDir == null)
						imgDir = new Image(display,
								this.getClass().getResourceAsStream("/icons/spgn/treemodulos/directorio16x16.png")); //$NON-NLS-1$
					return imgDir;
				}

				if (imgDirAviso == null)
					imgDirAviso = new Image(display,
							this.getClass().getResourceAsStream("/icons/spgn/treeTag/directorioAviso16x16.png")); //$NON-NLS-1$

				return imgDirAviso;

			case 1: // tag

				if (fiabilidad >= 90) {
					if (imgTag == null)
						imgTag = new Image(display,
								this.getClass().getResourceAsStream("/icons/spgn/treeTag/TagPlc16x16.png")); //$NON-NLS-1$
					return imgTag;
				}

				if (imgTagAviso == null)
					imgTagAviso = new Image(display,
							this.getClass().getResourceAsStream("/icons/spgn/treeTag/TagPlcAviso16x16.png")); //$NON-NLS-1$

				return imgTagAviso;

			default:
				// An unknown tipo ends in the catch below and falls back to the question-mark
				// icon.
				throw new IllegalArgumentException("Unexpected value: " + tipo); //$NON-NLS-1$
			}
		} catch (Exception e) {
			System.err.println("getImagenByTipo  --> " + e.getMessage()); //$NON-NLS-1$

			if (imgInterrogante == null)
				imgInterrogante = new Image(display,
						this.getClass().getResourceAsStream("/icons/spgn/treeTag/interrogante16x16.png")); //$NON-NLS-1$

			return imgInterrogante;
		}
	}

	// devuelve el Item cero

	public TreeItem getRaiz() {
		// Item 0 is the "/" root created in createPartControl.
		return arbolTags.getItem(0);
	}

	private TreeItem getItemByPath(String path) {
		// The search starts below item 0, the "/" root. Each segment must equal the column-0 text
		// exactly, case included, so "a/b" finds "/" > a > b.
		return getItemByPath(path, arbolTags.getItem(0));
	}

	/**
	 * Devuelve el item con por path, el path es una direccion separada por / , por
	 * ejemplo ( lanza log ),
	 *
	 *
	 * @param path es una direccion de un item que buscamos por ejemplo lanza/log
	 * @param dir  el item desde donde arranca la busqueda normalmente la raiz .
	 */

	private TreeItem getItemByPath(String path, TreeItem dir) {

		return getItemByPath(path.split("/"), dir); //$NON-NLS-1$
	}

	private TreeItem getItemByPath(String[] path, TreeItem dir) {

		if (path == null || path.length <= 0)
			return null;

		for (int i = 0; i < dir.getItemCount(); i++) {

			TreeItem ti = dir.getItem(i);

			if (ti == null)
				continue;

			if (ti.getText(0).equals(path[0])) {

				// llegamos al ultimo valor devolvemos item

				if (path.length == 1)
					return ti;

				// si no estamos al final del path actualizamos y llamada recursiva siguiente
				// path
				return getItemByPath(Arrays.copyOfRange(path, 1, path.length), ti);

			}

		}

		return null;

	}

	// Item a path

	private String getPath(TreeItem ti) {
		if (ti == null)
			return ""; //$NON-NLS-1$

		// Construir la dirección del item recorriendo todos los papás .
		try {

			// The root item "/" is never part of a path, because a parent is prefixed only when it
			// has a parent of its own. "/" > "a" > "b" gives "a/b", and a direct child of the root
			// gives "a". Selecting the root itself gives "/".
			TreeItem parent = ti.getParentItem();
			String resultado = ti.getText();

			while (parent != null) {

				TreeItem parentAnt = parent;
				parent = parent.getParentItem();

				if (parent != null)
					resultado = parentAnt.getText() + "/" + resultado; //$NON-NLS-1$

			}

			return resultado;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return ""; //$NON-NLS-1$

	}

	/**
	 * Si la fiabilidad es inferior a 90% ponemos el avido en true
	 * 
	 * @param iTag       el iten
	 * @param tag        la tag
	 * @param fiabilidad numero string
	 */

	public void setFiablidad(TreeItem iTag, Tag tag, String fiabilidad) {
		try {

			// A non-numeric value only prints the trace, leaving the icon and the aviso flag
			// unchanged.
			int fi = Integer.parseInt(fiabilidad);

			// Fiabilidad
			if (fi >= 90) {

				iTag.setImage(getImagenByTipo(1, iTag.getDisplay(), fi));
				tag.setAviso(false);

			} else {

				iTag.setImage(getImagenByTipo(1, iTag.getDisplay(), fi));
				tag.setAviso(true);

			}

			// After the tag, the icon state is pushed up through every parent directory item.
			TreeItem tParent = iTag.getParentItem();
			if (tParent == null)
				return;

			DirectorioTag dParent = tag.getParent();
			if (dParent == null)
				return;

			setFiablidadDirectorio(tParent, dParent);

		} catch (NumberFormatException e) {

			e.printStackTrace();
		}

	}

	private boolean setFiablidadDirectorio(TreeItem iDir, DirectorioTag dDir) {

		try {
			// Running out of either tree item or model directory ends the walk as success.
			if (iDir == null || dDir == null)
				return true;

			boolean resultado = false;

			// OR de todo con cada uno para

			resultado |= dDir.isAviso();

			// 100 and 0 only serve to land on either side of the threshold of 90 in
			// getImagenByTipo: the normal icon without aviso, the warning icon with it.
			int fiabilidad = 100;

			if (resultado)
				fiabilidad = 0;

			iDir.setImage(getImagenByTipo(0, iDir.getDisplay(), fiabilidad));

			// The tree item and the model directory are walked up together, and the walk stops
			// when either has no parent.
			TreeItem tParent = iDir.getParentItem();
			if (tParent == null)
				return true;

			DirectorioTag dParent = dDir.getParent();
			if (dParent == null)
				return true;

			setFiablidadDirectorio(tParent, dParent);

			return true;

		} catch (Exception e) {
			System.err.println("Ha ocurrido un error con el dipose ");

		}

		return false;

	}

	/**
	 * carga la vista detalle ponkiendo todos los valores del mapa que viene en la
	 * tag
	 *
	 * @param t la tag en la que esta el fichero properties
	 */

	public void cargaDetalleTag(Tag t) {

		// Keys with no matching widget are skipped. Combo values are read as item indexes, so "2"
		// selects the third entry; a non-numeric combo value is matched against the item texts.
		// A check button is selected only for "true", ignoring case and surrounding
		// spaces.
		propertiesActiva = t.getProperties();

		for (Map.Entry<Object, Object> param : propertiesActiva.entrySet()) {

			String key = (String) param.getKey();
			String valor = (String) param.getValue();

			Widget w = camposDetalle.get(key);

			if (w instanceof Text) {
				((Text) w).setBackground(Colores.cBlanco);
				((Text) w).setText(valor);

			} else if (w instanceof Combo) {
				Combo cmb = (Combo) w;
				cmb.select(valor.matches("\\d+") ? Integer.parseInt(valor) : cmb.indexOf(valor)); //$NON-NLS-1$
			} else if (w instanceof Button) {
				boolean b = false;
				if (valor.trim().equalsIgnoreCase("true")) //$NON-NLS-1$
					b = true;

				((Button) w).setSelection(b);
			}

		}

	}

	/** almacena en properties activa todos las entradas en valores de los campos */
	
	private void getPropertiesTagIndividual() {

		// obtiene los valores de los combo y text etc..y los graba en el mapa

		Iterator<Object> keys = propertiesActiva.keySet().iterator();
		// The first pass blanks each key already present and refills it from its widget, so keys
		// with no widget end up as "". The second pass then adds every widget key. A combo gives
		// its selected item, or else its typed text matched to an item ignoring case. With no
		// match nothing is written.
		while (keys.hasNext()) {
			String key = (String) keys.next();
			propertiesActiva.put(key, ""); //$NON-NLS-1$

			// buscamos en los diferentes campos
			Widget w = camposDetalle.get(key);
			if (w instanceof Text) {
				propertiesActiva.put(key, ((Text) w).getText());
			} else if (w instanceof Combo) {

				try {

					int indice = ((Combo) w).getSelectionIndex();

					if (indice > -1) {

						propertiesActiva.put(key, ((Combo) w).getItem(indice));
					} else {

						Combo cmb = (Combo) w;

						String texto = cmb.getText();
						System.err.println("El texto del combo es " + texto); //$NON-NLS-1$

						String[] textos = cmb.getItems();

						for (int i = 0; i < textos.length; i++) {
							if (textos[i].equalsIgnoreCase(texto))
								propertiesActiva.put(key, cmb.getItem(i));
						}

					}

				} catch (Exception e) {
					e.printStackTrace();

				}

			} else if (w instanceof Button) {

				if (((Button) w).getSelection())
					propertiesActiva.put(key, "true"); //$NON-NLS-1$
				else
					propertiesActiva.put(key, "false"); //$NON-NLS-1$
			}

		}

		// obtiene los valores de los combo y text etc..y los graba en el mapa

		Iterator<String> keysCampos = camposDetalle.keySet().iterator();
		while (keysCampos.hasNext()) {

			String key = keysCampos.next();
			// buscamos en los diferentes campos
			Widget w = camposDetalle.get(key);

			if (w instanceof Text) {
				propertiesActiva.put(key, ((Text) w).getText());
			} else if (w instanceof Combo) {

				try {

					int indice = ((Combo) w).getSelectionIndex();

					if (indice > -1) {
						propertiesActiva.put(key, ((Combo) w).getItem(indice));
					} else {

						Combo cmb = (Combo) w;

						String texto = cmb.getText();
						System.err.println("El texto del combo es " + texto); //$NON-NLS-1$

						String[] textos = cmb.getItems();

						for (int i = 0; i < textos.length; i++) {
							if (textos[i].equalsIgnoreCase(texto))
								propertiesActiva.put(key, cmb.getItem(i));
						}

					}

				} catch (Exception e) {
					e.printStackTrace();

				}

			} else if (w instanceof Button) {

				if (((Button) w).getSelection())
					propertiesActiva.put(key, "true"); //$NON-NLS-1$
				else
					propertiesActiva.put(key, "false"); //$NON-NLS-1$
			}

		}

		// Drops a property whose key is the empty string, in case one is present.
		propertiesActiva.remove(""); //$NON-NLS-1$

	}

	/**
	 * Pone el tiempo de sincronizacion
	 * 
	 * @param time en ms desde 1970 (UTC)
	 */

	public void setFeulSinc(long time) {

		if (feulSinc == null)
			feulSinc = new GregorianCalendar();

		feulSinc.setTimeInMillis(time);
		// Calendar months are 0-based, hence the +1. Parts are not zero-padded, so minute 7 shows
		// as "7".
		String fecha = "sincronizado (" + feulSinc.get(GregorianCalendar.DAY_OF_MONTH) + "/" //$NON-NLS-1$ //$NON-NLS-2$
				+ (feulSinc.get(GregorianCalendar.MONTH) + 1) + "/" //$NON-NLS-1$
				+ feulSinc.get(GregorianCalendar.YEAR) + "  " + feulSinc.get(GregorianCalendar.HOUR_OF_DAY) + ":" //$NON-NLS-1$ //$NON-NLS-2$
				+ feulSinc.get(GregorianCalendar.MINUTE) + ":" //$NON-NLS-1$
				+ feulSinc.get(GregorianCalendar.SECOND) + ")"; //$NON-NLS-1$
		lblfeUlSinc.setText(fecha);

	}

	/**
	 * Pone un mensaje con un color.
	 * 
	 * @param txt   texto lanzado.
	 * @param color si lo das se para el texto anterior y se pone el nuevo de
	 *              manera permannete.
	 */

	public void setTextoEstado(String txt, Color color) {

		// A null colour keeps the current colour and a null text keeps the current text. An empty
		// text clears the label but leaves its colour.
		if (color != null)
			lblEstado.setForeground(color);

		if (txt != null)
			lblEstado.setText(txt);

	}

}
