/*
 * An Eclipse editor that shows a server's tags as an SWT tree and lets the user look at, create,
 * change, delete, search and bulk-load them. The tree sits under a single "/" root item and
 * mirrors the DirectorioTag model held by the VistaNavegador. Paths built by getPath are the keys
 * used to find entries in both. User actions become byte-coded requests sent through the
 * navigator's ClienteSpgn, with payloads built from the detail form, whose widgets are kept in
 * camposDetalle and whose values pass through propertiesActiva. The navigator must be set before
 * any tree, menu or button listener runs.
 */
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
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
 * Editor part holding the tag tree, a toolbar with refresh and search, and a scrollable detail
 * form; it is never dirty and never saves, since every change is sent to the server as a request
 * instead.
 */
public class EditorTagsBck2025_02_19 extends EditorPart {

	Tree arbolTags;
	Display display;
	private ToolBar tb;
	/**
	 * Background shared by the toolbars, the detail form and its labels.
	 */
	Color colorFondoTag = Colores.cAzulOlombino;
	/**
	 * Time of the last sync; veriFeUltSin compares it with the clock, and setFeulSinc both sets it
	 * and shows it in lblfeUlSinc.
	 */
	GregorianCalendar feulSinc = new GregorianCalendar();
	private Label lblfeUlSinc;
	DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
	private VistaNavegador navegador;
	private Menu menu;
	private MenuItem copiaPath;
	private Composite detalleTag;
	private Composite compGen;
	Composite parent;
	/**
	 * Form widgets keyed by property name (for example "nombre", "x1", "RegistroUnidades"); these
	 * keys are the same ones read from and written to propertiesActiva, so a new form field only
	 * takes part in load and save once it is registered here under its property key.
	 */
	Hashtable<String, Widget> camposDetalle = new Hashtable<>();
	/**
	 * Property set of the tag being edited: replaced by cargaDetalleTag, refilled from the form by
	 * getPropertiesTagIndividual, and serialised by solicitaCrearTag and solicitaModificarTag.
	 */
	private Properties propertiesActiva = new Properties();
	private Label lblEstado;
	private ToolItem btnActualizar;
	private ToolItem btnBuscar;
	/**
	 * Tree icons created lazily by getImagenByTipo and cached here, so the same Image is shared by
	 * every item that uses it; dispose releases them.
	 */
	private Image imgDir;
	private Image imgDirAviso;
	private Image imgTag;
	private Image imgTagAviso;
	private Image imgInterrogante;
	private Image imgDesCSV;
	private String ultimoDirUsado = null;
	private Text txtBuscar;

	public void doSave(IProgressMonitor monitor) {

	}

	/**
	 * Releases the cached icons, skipping any that were never loaded or are already disposed, then
	 * asks the active page, if there is one, to close this editor before the standard part
	 * disposal.
	 */
	public void dispose() {
		if (imgDir != null && imgDir.isDisposed() == false) {
			imgDir.dispose();
		}
		if (imgDirAviso != null && imgDirAviso.isDisposed() == false) {
			imgDirAviso.dispose();
		}

		if (imgTag != null && imgTag.isDisposed() == false) {
			imgTag.dispose();
		}

		if (imgTagAviso != null && imgTagAviso.isDisposed() == false) {
			imgTagAviso.dispose();
		}
		if (imgInterrogante != null && imgInterrogante.isDisposed() == false) {
			imgInterrogante.dispose();
		}

		if (imgDesCSV != null && imgDesCSV.isDisposed() == false) {
			imgDesCSV.dispose();
		}

		if (PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			if (page != null) {
				page.closeEditor(this, false);
			}
		}
		super.dispose();
	}

	public void doSaveAs() {
	}

	/**
	 * Only records the site and input; every widget is built later in createPartControl.
	 */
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

	/**
	 * Builds the whole editor: the toolbar first, so lblEstado and lblfeUlSinc exist before
	 * anything writes to them, then the tree, the popup menu, and the detail form that shares
	 * compGen with the tree.
	 */
	public void createPartControl(Composite parent) {
		this.parent = parent;
		// With no layout on parent, the toolbar and compGen are placed by hand in the Resize
		// listener below.
		parent.setLayout(null);

		createToolBar(parent);

		display = parent.getDisplay();

		// ** general
		compGen = new Composite(parent, SWT.NONE);
		// The vertical FillLayout splits compGen between the tree and the detail panel added by
		// createTablaDetalle.
		compGen.setLayout(new FillLayout(SWT.VERTICAL));

		// ** tree
		arbolTags = new Tree(compGen, SWT.BORDER);
		arbolTags.setHeaderVisible(true);
		GridData gd1 = new GridData();
		gd1.grabExcessVerticalSpace = true;
		gd1.minimumHeight = 500;
		arbolTags.setLayoutData(gd1);
		TreeColumn t = new TreeColumn(arbolTags, SWT.LEFT);
		t.setWidth(300);
		t.setResizable(true);
		t.setText("Path");

		TreeColumn t2 = new TreeColumn(arbolTags, SWT.LEFT);
		t2.setWidth(50);
		t2.setResizable(true);
		t2.setText("tipo");

		TreeColumn t3 = new TreeColumn(arbolTags, SWT.LEFT);
		t3.setWidth(50);
		t3.setResizable(true);
		t3.setText("fiable");

		TreeColumn t4 = new TreeColumn(arbolTags, SWT.LEFT);
		t4.setWidth(300);
		t4.setResizable(true);
		t4.setText("valor");
		// item padre genérico ( para poder acceder a los datos de directorios)
		TreeItem tItRaiz = new TreeItem(arbolTags, SWT.NONE);
		// Every model path hangs under this item; getRaiz, getItemByPath and the search all assume
		// it is item 0 of the tree, and getPath leaves its text out of the paths it builds.
		tItRaiz.setText("/");
		if (imgDir == null) {
			imgDir = new Image(display,
					getClass().getResourceAsStream("/icons/spgn/treemodulos/directorio16x16.png"));
		}
		tItRaiz.setImage(imgDir);

		// menus
		createMenus(parent);

		// ** tablas detalles del item del tree
		createTablaDetalle(compGen);
		// ** listener
		parent.addListener(SWT.Resize, e -> {
			// The toolbar takes the top 20 pixels and compGen starts 5 pixels lower, filling the
			// rest of the height; for a 400-pixel-high editor compGen gets y=25 and height 375.
			compGen.setBounds(0, 25, parent.getBounds().width, parent.getBounds().height - 25);
			tb.setBounds(0, 0, parent.getBounds().width, 20);
		});

		arbolTags.addListener(SWT.Expand, e -> {
			TreeItem ti = (TreeItem) e.item;
			if (ti == null)
				return;
		});

		arbolTags.addListener(SWT.Collapse, e -> {

		});

		arbolTags.addListener(SWT.MouseUp, e -> {

			// Any earlier status message is cleared on each click.
			setTextoEstado("", null);
			if (arbolTags.getSelection().length <= 0) {
				return;
			}
			TreeItem ti = arbolTags.getSelection()[0];
			String path = getPath(ti);
			DirectorioTag dTag = navegador.getRaizDirTag();
			// The path is first looked up as a tag; when it is not one, it is tried as a
			// directory, and for a directory only its path is copied into the form's directory
			// field.
			Tag tItem = dTag.getTag(path.split("/"));
			limpiaDetalle();
			if (tItem == null) {
				DirectorioTag dt = dTag.getDirectorio(path);
				limpiaDetalle();
				if (dt == null) {
					return;
				}
				((Text) camposDetalle.get("directorio")).setText(path);
				return;
			}
			// Tag details are requested only on a left click; other buttons still leave the form
			// cleared.
			if (e.button != 1) {
				return;
			}
			// pide los detalles de la tag
			ClienteSpgn cl = navegador.getCliente();
			// Request code 10 carries the tag path; nothing in this handler fills the form, it
			// only sends the request.
			cl.solicita((byte) 10, path.getBytes());

		});

		// doble click... quiere cambiar el valor de la Tag
		arbolTags.addListener(SWT.MouseDoubleClick, e -> {
			if (arbolTags.getSelection().length <= 0) {
				return;
			}
			TreeItem ti = arbolTags.getSelection()[0];
			String path = getPath(ti);
			DirectorioTag dTag = navegador.getRaizDirTag();
			Tag tItem = dTag.getTag(path.split("/"));
			// Double click only acts on tags; directories and the root fall out here.
			if (tItem == null) {
				return;
			}

			if (ti == null) {
				return;
			}
			// pide el nuevo valor:
			InputDialog dlg = new InputDialog(parent.getShell(), // Shell parent
					"Cambia Valor", // String dialogTitle
					"Escribe el nuevo Valor", // String dialogMessage
					ti.getText(3), // String initialValue
					null); // IInputValidator validator
			int valor = dlg.open();
			// InputDialog.open returns 0 when the user confirms with OK; cancelling sends nothing.
			if (valor == 0) {
				// ok
				String escribir = dlg.getValue();
				// Payload is "path%%value", for example "planta/Bomba1%%12" for value 12 on tag
				// planta/Bomba1.
				String datos = path + "%%" + escribir;
				// lanza el cambio
				navegador.getCliente().solicita((byte) 9, datos.getBytes());
			}
		});

	}

	/**
	 * Resets every form field to its blank value; it casts each camposDetalle entry to its widget
	 * type, so every key used here must have been registered by createTablaDetalle first.
	 */
	private void limpiaDetalle() {
		((Text) camposDetalle.get("nombre")).setText("");
		((Text) camposDetalle.get("directorio")).setText("");
		((Text) camposDetalle.get("descripcion")).setText("");
		((Text) camposDetalle.get("log")).setText("");

		((Button) camposDetalle.get("HabilitarRegistro")).setSelection(false);
		((Text) camposDetalle.get("RegistroFrecuencia")).setText("1");
		((Combo) camposDetalle.get("RegistroUnidades")).select(0);

		((Button) camposDetalle.get("HabilitarEscritura")).setSelection(false);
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
	 * Loads a classpath image and closes the stream once the Image holds the pixels; any exception
	 * while loading is rethrown as a RuntimeException naming the path, and the caller owns the
	 * returned Image and must dispose it.
	 */
	public Image getImage(Display display, String pathImg) {

		try {
			InputStream is = getClass().getResourceAsStream(pathImg);
			Image im = new Image(display, is);
			is.close();
			return im;
		} catch (Exception e) {
			throw new RuntimeException("Unable to load image " + "with name [" + pathImg + "]", e);
		}

	}

	/**
	 * Builds the detail panel: a 32-pixel toolbar of create, modify and CSV upload buttons on the
	 * left, and a scrolled five-column form on the right whose widgets are registered in
	 * camposDetalle by the pon* helpers.
	 */
	private void createTablaDetalle(Composite parent) {

		// ** comp1
		Composite generalDetalle = new Composite(parent, SWT.NONE);

		ToolBar tbTag = new ToolBar(generalDetalle, SWT.NONE);

		tbTag.setLayout(new GridLayout(1, true));
		tbTag.setBackground(colorFondoTag);

		// botonesRegistro de la tablaDetalle
		Button btnCrear = new Button(tbTag, SWT.PUSH);
		btnCrear.setToolTipText("Crear nueva tag");
		btnCrear.setImage(getImage(display, "/icons/spgn/treeTag/TagPlcNueva16x16.png"));
		// Each button's image comes fresh from getImage, so the button disposes it when the button
		// itself goes away.
		btnCrear.addDisposeListener(e -> btnCrear.getImage().dispose());

		Button btnModificar = new Button(tbTag, SWT.PUSH);
		btnModificar.setToolTipText("modifica la tag seleccionada ");
		btnModificar.setImage(getImage(display, "/icons/spgn/treeTag/TagPlcModificar16x16.png"));
		btnModificar.addDisposeListener(e -> btnModificar.getImage().dispose());

		Button btnSubirCSV = new Button(tbTag, SWT.PUSH);
		btnSubirCSV.setToolTipText("Sube un archivo CSV de Tag para procesado en bloque");
		btnSubirCSV.setImage(getImage(display, "/icons/spgn/treeTag/subirNube16x16.png"));
		btnSubirCSV.addDisposeListener(e -> btnSubirCSV.getImage().dispose());
		// -------------------------------------------------------------------------
		// Listener
		// listener de la tablaDetalle
		// registra cambios en la tag
		btnModificar.addListener(SWT.Selection, e -> {
			// Modify and create are refused when the last sync is older than 15 minutes; the CSV
			// upload below skips this check.
			if (veriFeUltSin() == false) {
				return;
			}
			listenerModificaTag();
		});

		// registra tag
		btnCrear.addListener(SWT.Selection, e -> {
			if (veriFeUltSin() == false) {
				return;
			}
			listenerCreaTag();
		});

		// sube un CSV de tags
		btnSubirCSV.addListener(SWT.Selection, e -> {
			listernerSubirCSV();

		});

		ScrolledComposite s = new ScrolledComposite(generalDetalle, SWT.H_SCROLL | SWT.V_SCROLL);
		s.setLayout(new GridLayout(1, true));
		s.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label l = new Label(s, SWT.NONE);
		l.setText("es una insercion de tags");

		detalleTag = new Composite(s, SWT.NONE);
		detalleTag.setBackground(colorFondoTag);
		// Five columns; each pon* row adds up to five cells. For example the row after the
		// GENERALES header is a spacer (1) + name label and text (2) + directory label and text
		// (2) = 5, and a header with horizontalSpan 5 always takes a whole row.
		GridLayout gL = new GridLayout(5, false);

		detalleTag.setLayout(gL);
		ponCabeceraApartado(detalleTag, "GENERALES");
		ponHueco(detalleTag, "     ");
		ponNombre(detalleTag);
		ponDirectorio(detalleTag);
		ponHueco(detalleTag, "     ");
		ponDescripcion(detalleTag);
		ponHueco(detalleTag, "     ");
		ponLog(detalleTag);

		ponCabeceraApartado(detalleTag, "REGISTRO");
		ponHueco(detalleTag, "     ");
		ponRegistro(detalleTag);

		ponCabeceraApartado(detalleTag, " ESCRITURA Y EVENTOS ");
		ponHueco(detalleTag, "     ");
		ponEscrituraEventos(detalleTag);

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
		ponCabeceraApartado(detalleTag, " ESCALA ");
		ponEscala(detalleTag);
		// The minimum size is computed only after every field has been added, so the scrollbars
		// cover the whole form; fields added after this point would fall outside the scrollable
		// area.
		s.setContent(detalleTag);
		s.setMinSize(detalleTag.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		s.setExpandHorizontal(true);
		s.setExpandVertical(true);

		generalDetalle.addListener(SWT.Resize, e -> {
			Rectangle r = generalDetalle.getBounds();
			// The toolbar is kept as a 32-pixel strip and the scrolled form gets the remaining
			// width; for a 500-pixel-wide panel the form is placed at x=32 with width 468.
			s.setBounds(32, 0, r.width - 32, r.height);
			tbTag.setBounds(0, 0, 32, r.height);
		});
	}

	/**
	 * Sends a chosen CSV file to the server for bulk tag loading after asking whether to load all
	 * tags or only new ones.
	 */
	private void listernerSubirCSV() {
		FileDialog d = new FileDialog(parent.getShell(), SWT.OPEN);
		String filterExt[] = { "*.csv" };
		d.setFilterExtensions(filterExt);

		if (ultimoDirUsado != null && !ultimoDirUsado.isEmpty()) {
			d.setFilterPath(ultimoDirUsado);
		} else {
			// With no last-used directory, the dialog starts in the user's home directory.
			d.setFilterPath((String) System.getProperties().get("user.home"));
		}

		String pFile = d.open();
		if (pFile == null) {
			return;
		}
		byte[] sobreescribir = new byte[1];
		MessageBox mb = new MessageBox(parent.getShell(), SWT.YES | SWT.NO | SWT.CANCEL);
		mb.setText("CARGAR TODAS LA TAGS ( SI ),  CARGAR SOLO NUEVAS (NO)");
		int respuesta = mb.open();
		// SWT.YES is 64 and SWT.NO is 128: YES (load all) sends mode 0, NO (only new) sends mode
		// 1, and Cancel or closing the box aborts before the file is read.
		switch (respuesta) {
		case 64:
			sobreescribir[0] = 0;
			break;
		case 128:
			sobreescribir[0] = 1;
			break;
		default:
			return;
		}

		File f = new File(pFile);
		if (f.exists() == false) {
			mb = new MessageBox(parent.getShell());
			mb.setText("EL ARCHIVO NO EXISTE, ELIGE OTRO DISTINTO");
			mb.open();
			return;
		}
		try (FileInputStream fis = new FileInputStream(f)) {

			// The whole file is read into one array sized by the file length, so its size must fit
			// in an int.
			int lenght = (int) f.length();
			byte[] datos = new byte[lenght];
			fis.read(datos);
			// añade primer byte indicando el modo de cargar las tags.. todas o solo las
			// nuevas
			byte[] preDatos = UtilArray.addAll(sobreescribir, "::".getBytes());
			// Payload is the mode byte, then "::", then the raw file bytes; choosing YES with a
			// file holding "a;b" sends the bytes 0, ':', ':', 'a', ';', 'b' under request code 16.
			byte[] datosEnviar = UtilArray.addAll(preDatos, datos);

			navegador.getCliente().solicita((byte) 16, datosEnviar);

		} catch (IOException e1) {
			e1.printStackTrace();
			mb = new MessageBox(parent.getShell());
			mb.setMessage("NO SE HA PODIDO LEER EL ARCHIVO");
			mb.open();
		}

	}

	/**
	 * Asks the server, with request code 15 and the directory path, for a CSV of the selected
	 * directory; a tag or an empty selection is refused with a message.
	 */
	private void listenerDescargaCSV() {
		if (arbolTags.getSelectionCount() <= 0) {
			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("ANTES DE SEGUIR DEBES DE SELECCIONAR UN DIRECTORIO");
			mb.open();
			return;
		}
		String path = getPath(arbolTags.getSelection()[0]);
		// hay que verificar que es un directorio

		DirectorioTag raizDir = navegador.getRaizDirTag();
		DirectorioTag dSel = raizDir.getDirectorio(path);
		if (dSel == null) {
			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("DEBES DE SELECCIONAR UN DIRECTORIO EN LUGAR DE UNA TAG");
			mb.open();
			return;
		}

		MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
		mb.setMessage("PROCEDEMOS A LA DESCARGA DEL ARCHIVO");
		mb.open();

		// tiene que solicitar al servido remoto el archivo csv
		byte[] datos = path.getBytes();
		navegador.getCliente().solicita((byte) 15, datos);

	}

	private boolean veriFeUltSin() {

		// Whole minutes since the last sync, truncated: 15 minutes 59 seconds gives 15 and passes,
		// while 16 minutes gives 16 and is refused.
		long minutosSinSincro = (System.currentTimeMillis() - feulSinc.getTimeInMillis()) / 60000;
		if (minutosSinSincro > 15L) {
			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("SINCRONIZA LAS TAG ANTES DE SEGUIR");
			mb.open();
			return false;
		}
		return true;
	}

	/**
	 * Creates a tag from the form after checks and a YES/NO confirmation, sending request code 12.
	 */
	private void listenerCreaTag() {
		// pasa los campos a una nueva tag
		getPropertiesTagIndividual();

		if (veriPreviasCreaTag() == false) {
			return;
		}
		// Copied again because veriCamposBásicos may have rewritten numeric fields, such as a
		// longitud of 0 raised to 1, and those corrected values are the ones that must be sent.
		getPropertiesTagIndividual();

		// envia la tag al servidor:
		String pathEnDetalle = propertiesActiva.getProperty("directorio") + "/"
				+ propertiesActiva.getProperty("nombre");
		MessageBox mb = new MessageBox(parent.getShell(), SWT.YES | SWT.NO);
		mb.setMessage("Quieres crear la tag (" + pathEnDetalle + ")");
		int opcion = mb.open();
		if (opcion != SWT.YES) {
			return;
		}

		solicitaCrearTag();

		arbolTags.deselectAll();
		setTextoEstado("Creando la Tag  (" + pathEnDetalle + ") ", Colores.cRojo);
	}

	/**
	 * Sends request code 11 with the selected tag's path and the form's properties, then removes
	 * that tag from both the local model and the tree; nothing in this method adds it back.
	 */
	private void listenerModificaTag() {

		String path = veriPreviasModificaTag();
		if (path == null) {
			return;
		}

		// pasa los campos a una nueva tag
		getPropertiesTagIndividual();
		DirectorioTag raizTag = navegador.getRaizDirTag();

		// envia la tag al servidor:
		String pathEnDetalle = propertiesActiva.getProperty("directorio") + "/"
				+ propertiesActiva.getProperty("nombre");
		MessageBox mb = new MessageBox(parent.getShell(), SWT.YES | SWT.NO);
		mb.setMessage("Quieres modificar la tag (" + pathEnDetalle + ")");
		int opcion = mb.open();
		if (opcion != SWT.YES) {
			return;
		}

		solicitaModificarTag(path);
		// eliminar localmente
		raizTag.eliminaTag(path);
		eliminaItemTag(path);
		arbolTags.deselectAll();
		setTextoEstado("Modificando la tag (" + path + ") ", Colores.cRojo);

	}

	/**
	 * Disposes the tree item at the path, if one exists; the model is not touched here.
	 */
	private void eliminaItemTag(String path) {

		TreeItem i = getItemByPath(path);
		if (i != null) {
			i.dispose();
		}
	}

	/**
	 * Name, directory and device need at least two characters and memory at least one, so a name
	 * of "A" is rejected. The numeric fields are then raised to their minimums in place, and those
	 * adjustments never make this method return false.
	 */
	private boolean veriCamposBásicos() {
		// Nombre
		if (((Text) camposDetalle.get("nombre")).getText().length() <= 1) {
			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("El Nombre  no es valido");
			mb.open();
			return false;
		}

		// Directorio
		if (((Text) camposDetalle.get("directorio")).getText().length() <= 1) {
			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("El Directorio no es valido");
			mb.open();
			return false;
		}
		// Dispositivo

		if (((Text) camposDetalle.get("dispositivo")).getText().length() <= 1) {
			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("El Dispositivo no es valido");
			mb.open();
			return false;
		}

		// Memoria
		if (((Text) camposDetalle.get("memoria")).getText().length() < 1) {
			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("La memoria no es válida");
			mb.open();
			return false;
		}

		// posicion
		veriNumeroMinimo((Text) camposDetalle.get("posicion"), 0);
		// numero_bit
		veriNumeroMinimo((Text) camposDetalle.get("numero_bit"), 0);
		// longitud
		veriNumeroMinimo((Text) camposDetalle.get("longitud"), 1);
		// x1
		veriNumeroMinimo((Text) camposDetalle.get("x1"), 0);
		// y1
		veriNumeroMinimo((Text) camposDetalle.get("y1"), 0);
		// x2
		veriNumeroMinimo((Text) camposDetalle.get("x2"), 1);
		// y2
		veriNumeroMinimo((Text) camposDetalle.get("y2"), 1);

		return true;
	}

	/**
	 * Rewrites the field to the minimum when it is empty or holds a number at or below it: with a
	 * minimum of 1, "0" and "-3" both become "1" and "2.5" is kept. It returns false for empty or
	 * non-numeric text, which is left as typed.
	 */
	private boolean veriNumeroMinimo(Text t, double valor) {
		String str = t.getText();
		if (str.isEmpty()) {
			t.setText((int) valor + "");
			return false;
		}
		try {
			double intReg = Double.parseDouble(str);
			if (intReg <= valor) {
				t.setText((int) valor + "");
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}

	/**
	 * Requires a live connection, valid basic fields, and no existing tag at directory/name taken
	 * from propertiesActiva, so propertiesActiva must already hold the form values.
	 */
	private boolean veriPreviasCreaTag() {
		// verificar conexion al server
		Estado estado = navegador.getEstado();
		if (estado.isConectado() == false) {
			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("No estas conectado");
			mb.open();
			return false;
		}
		// verifica campos minimos de Nombre, Directorio, Dispositivo, Memoria..
		if (veriCamposBásicos() == false) {
			return false;
		}

		// verificar si ya existe una tag con el mismo directorio/nombre

		String pathEnDetalle = propertiesActiva.getProperty("directorio") + "/"
				+ propertiesActiva.getProperty("nombre");
		Tag t = navegador.getRaizDirTag().getTag(pathEnDetalle);
		if (t != null) {
			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("La Tag (" + pathEnDetalle + ") ya existe");
			mb.open();
			return false;
		}

		return true;
	}

	/**
	 * Returns the path of the selected item only when it resolves to a tag in the model; a
	 * directory, the root or an empty selection gives a message and null.
	 */
	private String veriPreviasModificaTag() {
		// verificar conexion al server
		Estado estado = navegador.getEstado();
		if (estado.isConectado() == false) {
			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("No estas conectado");
			mb.open();
			return null;
		}

		// verificar que has seleccionado una tag
		TreeItem[] t = arbolTags.getSelection();

		if (t != null && t.length > 0) {
			String path = getPath(t[0]);

			DirectorioTag dirRaiz = navegador.getRaizDirTag();
			Tag tag = dirRaiz.getTag(path.split("/"));

			if (tag == null) {

				MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
				mb.setMessage("No has seleccionado ninguna tag");
				mb.open();
				return null;
			}

			return path;
		} else {

			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("No has seleccionado ninguna tag");
			mb.open();

		}
		return null;
	}

	/**
	 * Adds the scale block under ESCALA: a row of PROCESO and SCADA captions, then the X1/Y1 and
	 * X2/Y2 pairs, each row padded to the form's five columns with spacers.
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
		// Paints the field red while it is empty; unlike the OPC numeric fields, it does not trim
		// non-numeric input.
		txtX1_proceso.addListener(SWT.KeyUp, e -> {
			String valor = txtX1_proceso.getText();
			if (valor.length() < 1) {
				txtX1_proceso.setBackground(Colores.cRojo);
			} else {
				txtX1_proceso.setBackground(Colores.cBlanco);
			}
		});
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
		txtY1_scada.addListener(SWT.KeyUp, e -> {
			String valor = txtY1_scada.getText();
			if (valor.length() < 1) {
				txtY1_scada.setBackground(Colores.cRojo);
			} else {
				txtY1_scada.setBackground(Colores.cBlanco);
			}
		});
		camposDetalle.put("y1", txtY1_scada);
		// mostrar la segunda linea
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
		txtX2_proceso.addListener(SWT.KeyUp, e -> {
			String valor = txtX2_proceso.getText();
			if (valor.length() < 1) {
				txtX2_proceso.setBackground(Colores.cRojo);
			} else {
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
		txtY2_scada.addListener(SWT.KeyUp, e -> {
			String valor = txtY2_scada.getText();
			if (valor.length() < 1) {
				txtY2_scada.setBackground(Colores.cRojo);
			} else {
				txtY2_scada.setBackground(Colores.cBlanco);
			}
		});
		camposDetalle.put("y2", txtY2_scada);
	}

	/**
	 * Adds the indirect tag field to detalleTag whatever composite is passed; every caller passes
	 * detalleTag.
	 */
	private void ponIndirecta(Composite composite) {
		Label lblIndirecta = new Label(detalleTag, SWT.RIGHT);
		lblIndirecta.setText(" TAG INDIRECTA ");
		lblIndirecta.setBackground(colorFondoTag);
		lblIndirecta.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblIndirecta.setLayoutData(gD);

		Text txtIndirecta = new Text(detalleTag, SWT.LEFT);
		txtIndirecta.setText("");
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtIndirecta.setLayoutData(gD);
		camposDetalle.put("tag_indirecta", txtIndirecta);

	}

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
		// On each key release: red while empty, and text that does not parse as a number is cut
		// back from the end until it parses as a long, with the caret moved to the end; "12a"
		// becomes "12" and "a" becomes an empty, red field.
		txtBit.addListener(SWT.KeyUp, e -> {
			String valor = txtBit.getText();
			if (valor.length() < 1) {
				txtBit.setBackground(Colores.cRojo);
			} else {
				txtBit.setBackground(Colores.cBlanco);
			}
			try {
				Double.valueOf(Double.parseDouble(valor));
			} catch (NumberFormatException ex) {

				txtBit.setText(recortaANumeroInteger(valor) + "");
				txtBit.setSelection(txtBit.getText().length());

				if (txtBit.getText().length() < 1) {
					txtBit.setBackground(Colores.cRojo);
				}

			}

		});
		camposDetalle.put("numero_bit", txtBit);

	}

	private void ponLongitud(Composite composite) {
		Label lblLongitud = new Label(composite, SWT.RIGHT);
		lblLongitud.setText(" LONGITUD ");
		lblLongitud.setBackground(colorFondoTag);
		lblLongitud.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblLongitud.setLayoutData(gD);
		Text txtLongitud = new Text(composite, SWT.LEFT);
		txtLongitud.setText("1");
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		txtLongitud.setLayoutData(gD);
		// Same live trimming as the bit field: input that does not parse is cut back to its
		// longest integer prefix.
		txtLongitud.addListener(SWT.KeyUp, e -> {
			String valor = txtLongitud.getText();
			if (valor.length() < 1) {
				txtLongitud.setBackground(Colores.cRojo);
			} else {
				txtLongitud.setBackground(Colores.cBlanco);
			}
			try {
				Double.valueOf(Double.parseDouble(valor));
			} catch (NumberFormatException ex) {

				txtLongitud.setText(recortaANumeroInteger(valor) + "");
				txtLongitud.setSelection(txtLongitud.getText().length());

				if (txtLongitud.getText().length() < 1) {
					txtLongitud.setBackground(Colores.cRojo);
				}
			}

		});

		camposDetalle.put("longitud", txtLongitud);

	}

	private void ponPosicion(Composite composite) {
		Label lblPosicion = new Label(detalleTag, SWT.RIGHT);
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
		// Same live trimming as the bit field: input that does not parse is cut back to its
		// longest integer prefix.
		txtPosicion.addListener(SWT.KeyUp, e -> {
			String valor = txtPosicion.getText();
			if (valor.length() < 1) {
				txtPosicion.setBackground(Colores.cRojo);
			} else {
				txtPosicion.setBackground(Colores.cBlanco);
			}
			try {
				Double.valueOf(Double.parseDouble(valor));
			} catch (NumberFormatException ex) {

				txtPosicion.setText(recortaANumeroInteger(valor) + "");
				txtPosicion.setSelection(txtPosicion.getText().length());

				if (txtPosicion.getText().length() < 1) {
					txtPosicion.setBackground(Colores.cRojo);
				}

			}

		});
		camposDetalle.put("posicion", txtPosicion);
	}

	private void ponTipo(Composite composite) {
		Label lblTipo = new Label(detalleTag, SWT.RIGHT);
		lblTipo.setText(" TIPO DE DATOS ");
		lblTipo.setBackground(colorFondoTag);
		lblTipo.setForeground(Colores.cBlanco);
		GridData gD = new GridData();
		gD.horizontalAlignment = SWT.END;
		lblTipo.setLayoutData(gD);
		Combo cmbTipo = new Combo(detalleTag, SWT.NONE);
		// Item index j is data type j as named by UtilTag, so the selected index stands for the
		// type number for the 18 types listed.
		for (int j = 0; j < 18; j++) {
			cmbTipo.add(UtilTag.getNombreTipoDato(j));
		}
		cmbTipo.select(0);
		gD = new GridData();
		gD.horizontalAlignment = SWT.FILL;
		gD.grabExcessHorizontalSpace = true;
		cmbTipo.setLayoutData(gD);
		camposDetalle.put("tipo", cmbTipo);

	}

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
		txtMemoria.addListener(SWT.KeyUp, e -> {

			if (txtMemoria.getText().length() < 1) {
				txtMemoria.setBackground(Colores.cRojo);
			} else {
				txtMemoria.setBackground(Colores.cBlanco);
			}

		});
		camposDetalle.put("memoria", txtMemoria);

		// Setting the sync time to epoch zero makes veriFeUltSin refuse create and modify until
		// setFeulSinc is called with a recent time; this works only because createToolBar has
		// already created lblfeUlSinc.
		setFeulSinc(0L);
	}

	/**
	 * Adds the write and event check boxes, registered under HabilitarEscritura and
	 * HabilitarEvento.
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
		txtDisp.addListener(SWT.KeyUp, e -> {
			if (txtDisp.getText().length() < 1) {
				txtDisp.setBackground(Colores.cRojo);
			} else {
				txtDisp.setBackground(Colores.cBlanco);
			}
		});
		txtDisp.setLayoutData(gD);
		camposDetalle.put("dispositivo", txtDisp);

	}

	/**
	 * Adds the logging row: enable check box, frequency text and a unit combo with "s", "m" and
	 * "h", where index 0 ("s") is the default.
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

		// The frequency allows decimals, so it is cut back with recortaANumeroDouble instead of
		// the integer version: "2.5x" becomes "2.5".
		txtFre.addListener(SWT.KeyUp, e -> {
			String valor = txtFre.getText();
			if (valor.length() < 1) {
				txtFre.setBackground(Colores.cRojo);
			} else {
				txtFre.setBackground(Colores.cBlanco);
			}
			try {
				Double.valueOf(Double.parseDouble(valor));
			} catch (NumberFormatException ex) {

				txtFre.setText(recortaANumeroDouble(valor) + "");
				txtFre.setSelection(txtFre.getText().length());

				if (txtFre.getText().length() < 1) {
					txtFre.setBackground(Colores.cRojo);
				}

			}

		});

		camposDetalle.put("RegistroFrecuencia", txtFre);

		Combo cmbRegUds = new Combo(composite, SWT.NONE);
		cmbRegUds.add("s");
		cmbRegUds.add("m");
		cmbRegUds.add("h");
		cmbRegUds.select(0);
		camposDetalle.put("RegistroUnidades", cmbRegUds);
	}

	/**
	 * Drops one character at a time from the end until what remains parses as a double: "3.25abc"
	 * returns "3.25". It returns "" when no non-empty prefix parses, or when the input is empty.
	 */
	private String recortaANumeroDouble(String valor) {

		String valorN = valor;
		while (valorN != null) {
			if (valorN.isEmpty()) {
				return "";
			}
			try {
				Double.valueOf(Double.parseDouble(valorN));
				return valorN;

			} catch (NumberFormatException ex) {
				if (valorN.length() <= 1) {
					return "";
				}
				valorN = valorN.substring(0, valorN.length() - 1);

			}

		}
		return "";

	}

	/**
	 * Same as recortaANumeroDouble but accepts only long values, so "12.5" is cut to "12" (via
	 * "12.") and "-" alone gives "".
	 */
	private String recortaANumeroInteger(String valor) {

		String valorN = valor;
		while (valorN != null) {
			if (valorN.isEmpty()) {
				return "";
			}
			try {
				Long.valueOf(Long.parseLong(valorN));
				return valorN;

			} catch (NumberFormatException ex) {
				if (valorN.length() <= 1) {
					return "";
				}
				valorN = valorN.substring(0, valorN.length() - 1);

			}

		}
		return "";

	}

	/**
	 * Section title spanning all five form columns; it is added to detalleTag whatever composite
	 * is passed.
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

	private void ponDescripcion(Composite composite) {
		Label lblDesc = new Label(detalleTag, SWT.RIGHT);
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
		gD.horizontalSpan = 3;
		txtDesc.setLayoutData(gD);
		// First listener: paints the field red while it is empty.
		txtDesc.addListener(SWT.KeyUp, e -> {
			String t = txtDesc.getText();
			if (t.length() < 1) {

				txtDesc.setBackground(Colores.cRojo);
			} else {

				txtDesc.setBackground(Colores.cBlanco);
			}

		});

		// Removes the "::" and "%%" separators used by solicitaCrearTag and solicitaModificarTag,
		// so a description cannot split into extra key/value pairs, and also strips the characters
		// <, > and &.
		txtDesc.addListener(SWT.KeyUp, e -> {

			String texto = txtDesc.getText();

			// limpiar cualquier dobles dos puntos
			if (texto.contains("::")) {
				txtDesc.setText(texto = texto.replace("::", ""));

			}

			if (texto.contains("%%")) {
				txtDesc.setText(texto = texto.replace("%%", ""));

			}

			// limpiar cualquier tag inapropiadas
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

	private void ponLog(Composite composite) {
		Label lblLog = new Label(detalleTag, SWT.RIGHT);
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
		gD.horizontalSpan = 3;
		txtLog.setLayoutData(gD);
		camposDetalle.put("log", txtLog);
	}

	/**
	 * Spacer label that takes one grid cell and copies the container's background, so it blends
	 * in.
	 */
	public void ponHueco(Composite composite, String espacios) {
		Label l = new Label(composite, SWT.NONE);
		l.setBackground(composite.getBackground());
		l.setText(espacios);

	}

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

		// On leaving the field, a directory that does not match TagCSV.patrones[1] is wiped, which
		// later makes veriCamposBásicos reject it as too short.
		txtDir.addListener(SWT.FocusOut, e -> {
			String valor = txtDir.getText();
			if (valor.matches(TagCSV.patrones[1]) == false) {
				txtDir.setText("");
			}
		});

		// Paints red when empty, lowercases the text and puts the caret back where it was, and
		// only on a key release that changed nothing checks the pattern to set white or red.
		txtDir.addListener(SWT.KeyUp, e -> {
			if (txtDir.getText().length() == 0) {
				txtDir.setBackground(Colores.cRojo);
			}

			// si hay una letra mayúscula, la pasa a minúscula
			int pos = txtDir.getCaretPosition();
			String valor = txtDir.getText();
			String valorMy = valor.toLowerCase();
			if (valor.equals(valorMy) == false) {
				txtDir.setText(valorMy);
				txtDir.setSelection(pos);
				return;

			}
			if (valor.matches(TagCSV.patrones[1])) {
				txtDir.setBackground(Colores.cBlanco);
			} else {
				txtDir.setBackground(Colores.cRojo);
			}

		});
	}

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

		// On leaving the field, a name that does not match TagCSV.patrones[0] is wiped.
		txtNombre.addListener(SWT.FocusOut, e -> {

			String valor = txtNombre.getText();
			if (valor.matches(TagCSV.patrones[0]) == false) {

				txtNombre.setText("");
			}
		});

		txtNombre.addListener(SWT.KeyUp, e -> {

			if (txtNombre.getText().length() == 0) {

				txtNombre.setBackground(Colores.cRojo);
			}

			// pasa la primera letra a mayúscula

			int pos = txtNombre.getCaretPosition();
			String valor = txtNombre.getText();
			if (valor.isBlank() || valor.isEmpty()) {

				return;
			}
			String valorMy = valor.substring(0, 1).toUpperCase() + valor.substring(1, valor.length());

			if (valor.equals(valorMy) == false) {
				// ha cambiado a letra mayuscula
				txtNombre.setText(valorMy);
				txtNombre.setSelection(pos);
				return;
			}

			if (valor.matches(TagCSV.patrones[0])) {

				txtNombre.setBackground(Colores.cBlanco);
			} else {

				txtNombre.setBackground(Colores.cRojo);
			}

		});

	}

	/**
	 * Builds the tree's popup menu: copy path, delete, and download CSV, which is enabled only
	 * while the menu is shown for something other than a tag.
	 */
	private void createMenus(Composite parent) {

		menu = new Menu(arbolTags.getShell(), SWT.POP_UP);
		copiaPath = new MenuItem(menu, SWT.PUSH);
		copiaPath.setText("PATH");
		copiaPath.addListener(SWT.Selection, e -> {

			if (arbolTags.getSelection().length <= 0) {
				return;
			}
			TreeItem t = arbolTags.getSelection()[0];
			String path = getPath(t);
			StringSelection selection = new StringSelection(path);
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// The path goes to the system clipboard through AWT, in the same "a/b" form that
			// getPath produces.
			clipboard.setContents(selection, selection);
		});

		new MenuItem(menu, SWT.SEPARATOR);

		arbolTags.setMenu(menu);
		MenuItem eliminar = new MenuItem(menu, SWT.PUSH);
		eliminar.setText("ELIMINAR");
		eliminar.addListener(SWT.Selection, e -> listenerEliminaTag());

		new MenuItem(menu, SWT.SEPARATOR);

		MenuItem descargaCSV = new MenuItem(menu, SWT.PUSH);
		descargaCSV.setText("DESCARGAR CSV");
		descargaCSV.addListener(SWT.Selection, e -> {
			listenerDescargaCSV();
		});

		menu.addMenuListener(new MenuAdapter() {

			public void menuShown(MenuEvent e) {
				if (arbolTags.getSelection().length <= 0) {
					return;
				}

				TreeItem i = arbolTags.getSelection()[0];
				// el item puede ser un Directorio o una Tag
				DirectorioTag raizDir = navegador.getRaizDirTag();
				String path = getPath(i);
				DirectorioTag dSel = raizDir.getDirectorio(path);
				Tag tSel = raizDir.getTag(path);
				// Only the tag case disables the download; menuHidden turns it back on, so each
				// time the menu opens it starts from enabled.
				if (dSel != null && tSel == null) {
					// es directorio
				} else if (dSel == null && tSel != null) {
					// es tag
					descargaCSV.setEnabled(false);
				}
			}

			public void menuHidden(MenuEvent e) {

				descargaCSV.setEnabled(true);
			}
		});

	}

	/**
	 * Deletes the selected tag (request code 13) or directory with all its contents (request code
	 * 14) after confirmation, removing it from the model and the tree right after the request is
	 * sent; a tag match is tried before a directory match.
	 */
	private void listenerEliminaTag() {
		if (arbolTags.getSelection().length <= 0) {
			return;
		}
		TreeItem i = arbolTags.getSelection()[0];
		String path = getPath(i);
		DirectorioTag dirRaiz = navegador.getRaizDirTag();
		Tag itTag = dirRaiz.getTag(path);

		if (itTag != null) {
			MessageBox mb = new MessageBox(parent.getShell(), SWT.YES | SWT.NO);
			mb.setMessage("Quieres eliminar  la tag (" + path + ")");
			int opcion = mb.open();
			if (opcion != SWT.YES) {
				return;
			}
			ClienteSpgn c = navegador.getCliente();
			c.solicita((byte) 13, path.getBytes());
			dirRaiz.eliminaTag(path);
			i.dispose();
			arbolTags.deselectAll();
			setTextoEstado("Eliminando la tag(" + path + ") ", Colores.cRojo);
			return;

		}

		DirectorioTag itDir = dirRaiz.getDirectorio(path);

		if (itDir != null) {
			MessageBox mb = new MessageBox(parent.getShell(), SWT.YES | SWT.NO);
			mb.setMessage("Quieres eliminar el directorio  (" + path + ") y todo su contenido");
			int opcion = mb.open();
			if (opcion != SWT.YES) {
				return;
			}
			ClienteSpgn c = navegador.getCliente();
			c.solicita((byte) 14, path.getBytes());
			dirRaiz.eliminaDir(path);
			// recorre el tree

			eliminaItemRecursivamente(path);

			arbolTags.deselectAll();
			setTextoEstado("Eliminando el directorio (" + path + ") ", Colores.cRojo);
			return;
		}

	}

	/**
	 * Always takes child 0, because disposing a child shifts its siblings down, so the loop
	 * empties the item depth first before disposing the item itself.
	 */
	private void eliminaItemRecursivamente(TreeItem item) {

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
	 * Serialises every property as key%%value joined by "::", in the Hashtable's iteration order,
	 * so for example name Bomba and directory planta could go as
	 * "nombre%%Bomba::directorio%%planta".
	 */
	private void solicitaCrearTag() {
		String datos = "";
		boolean priIte = true;
		for (Map.Entry<Object, Object> param : propertiesActiva.entrySet()) {

			if (priIte == false) {
				datos = datos + "::";

			}
			datos = datos + param.getKey() + "%%" + param.getValue();
			priIte = false;
		}

		ClienteSpgn cl = navegador.getCliente();
		cl.solicita((byte) 12, datos.getBytes());
	}

	private void solicitaModificarTag(String path) {
		// el path va delante de las propiedades
		String datos = path;
		for (Map.Entry<Object, Object> param : propertiesActiva.entrySet()) {

			datos = datos + "::" + param.getKey() + "%%" + param.getValue();
		}

		ClienteSpgn cl = navegador.getCliente();
		cl.solicita((byte) 11, datos.getBytes());

	}

	/**
	 * Gives a Button or ToolItem an image and disposes that image with the widget; any other
	 * widget only gets a stack trace printed and no image.
	 */
	void setImage(Widget w, Image i) {

		if (w instanceof Button) {
			Button b = (Button) w;
			b.setImage(i);
			b.addDisposeListener(e -> b.getImage().dispose());
		} else if (w instanceof ToolItem) {
			ToolItem b = (ToolItem) w;
			b.setImage(i);
			b.addDisposeListener(e -> b.getImage().dispose());
		} else {
			try {

				throw new ClassNotFoundException();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Builds the top toolbar: refresh, search button, search text inside a 100-pixel separator
	 * slot, the status label and the last-sync label.
	 */
	private void createToolBar(Composite parent) {

		tb = new ToolBar(parent, SWT.WRAP);
		tb.setBounds(0, 0, parent.getBounds().width, 20);
		tb.setBackground(colorFondoTag);

		// btnActualizar
		btnActualizar = new ToolItem(tb, SWT.PUSH | SWT.FLAT);
		Image imagen = getImage(display, "/icons/spgn/png/actualizarRojo.png16x16.png");
		btnActualizar.setToolTipText("REFRESCAR");
		btnActualizar.setImage(imagen);
		btnActualizar.addListener(SWT.Selection, e -> {

			if (getNavegador() == null) {
				setNavegador(null);
			}

			// The sync requests are sent from a new thread rather than from the SWT event thread.
			Thread tr = new Thread() {
				@Override
				public void run() {
					listenerSincronizaTags();

				}
			};
			tr.start();
		});
		btnActualizar.addDisposeListener(e -> btnActualizar.getImage().dispose());

		btnBuscar = new ToolItem(tb, SWT.PUSH);
		btnBuscar.setToolTipText("BUSCAR , escribe al menos tres caracteres");
		imagen = getImage(display, "/icons/spgn/png/fondos/embudo16x16.png");
		btnBuscar.setImage(imagen);
		btnBuscar.addDisposeListener(e -> btnBuscar.getImage().dispose());
		btnBuscar.addListener(SWT.Selection, e -> listenerBuscaTag());

		ToolItem sep = new ToolItem(tb, SWT.SEPARATOR);
		sep.setWidth(100);

		// txtBuscar
		txtBuscar = new Text(tb, SWT.LEFT);
		txtBuscar.setText("");
		// Placing the Text in the separator slot is what makes it show inside the toolbar.
		sep.setControl(txtBuscar);
		txtBuscar.addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
				listenerBuscaTag();
			}
		});

		lblEstado = new Label(tb, SWT.NONE);
		lblEstado.setText("");

		// ultima fecha sincronizada
		lblfeUlSinc = new Label(tb, SWT.NONE);

		tb.addListener(11, e -> {

		});

	}

	/**
	 * Empty text clears all highlights. Fewer than three characters gives a message and collapses
	 * the tree. Otherwise everything is collapsed, then matches are highlighted, their ancestors
	 * expanded, and the number of matches shown.
	 */
	private void listenerBuscaTag() {
		String txtB = txtBuscar.getText();

		// recorre los items recursivamente y las marca

		TreeItem tRaiz = getRaiz();

		if (txtB.length() <= 0) {
			cambiaColorRecursivamente(tRaiz, Colores.cBlanco);
			return;
		}

		if (txtB.length() < 3) {
			MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
			mb.setMessage("Escribe al menos tres caracteres para buscar");
			mb.open();
			contraeItemsRecursivamente(tRaiz);
			return;
		}

		int encontradas = 0;
		contraeItemsRecursivamente(tRaiz);
		encontradas += buscaRecursivamente(tRaiz, txtB);

		MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
		if (encontradas > 0) {
			mb.setMessage("se han encontrado " + encontradas + " coincidencias");
		} else {
			mb.setMessage("No se han encontrado coincidencias");
		}
		mb.open();

	}

	/**
	 * Recursively tests each descendant of t, but not t itself, for a case-insensitive substring
	 * of its first-column text, paints matches red and the rest white, and returns the count over
	 * the whole subtree; searching "bom" under planta/{Bomba1, Bomba2, Valv} returns 2.
	 */
	private int buscaRecursivamente(TreeItem t, String txtB) {
		int encontradas = 0;
		TreeItem[] hijos = t.getItems();

		if (hijos.length <= 0) {
			return 0;
		}

		for (int i = 0; i < hijos.length; i++) {
			encontradas += buscaRecursivamente(hijos[i], txtB);

			String txItem = hijos[i].getText().toLowerCase();

			String txBs = txtB.toLowerCase();

			if (txItem.contains(txBs)) {
				hijos[i].setBackground(Colores.cRojo);
				expandeHaciaAtras(hijos[i]);
				encontradas++;
			} else {
				hijos[i].setBackground(Colores.cBlanco);
			}
		}
		return encontradas;
	}

	/**
	 * Expands from the topmost ancestor downward, root included, so a match at any depth becomes
	 * visible.
	 */
	private void expandeHaciaAtras(TreeItem t) {
		TreeItem tP = t.getParentItem();
		if (tP == null) {
			return;
		}
		expandeHaciaAtras(tP);
		tP.setExpanded(true);

	}

	/**
	 * Colours every descendant of t; t itself is left as it was.
	 */
	public void cambiaColorRecursivamente(TreeItem t, Color c) {
		TreeItem[] hijos = t.getItems();

		if (hijos.length <= 0) {
			return;
		}

		for (int i = 0; i < hijos.length; i++) {
			hijos[i].setBackground(c);
			cambiaColorRecursivamente(hijos[i], c);

		}
	}

	/**
	 * Collapses every descendant below t, children before their parent; t itself keeps its state.
	 */
	public void contraeItemsRecursivamente(TreeItem t) {
		TreeItem[] hijos = t.getItems();

		if (hijos.length <= 0) {
			return;
		}

		for (int i = 0; i < hijos.length; i++) {
			contraeItemsRecursivamente(hijos[i]);
			hijos[i].setExpanded(false);

		}
	}

	/**
	 * Does nothing unless the local root is connected, then sends request 8 followed by request 7,
	 * both without data; the shown code does not touch the tree here.
	 */
	public void listenerSincronizaTags() {

		if (navegador == null) {
			setNavegador(null);
		}
		Directorio d = navegador.getRaizLocal();

		if (!d.isConectado()) {
			return;
		}

		ClienteSpgn cl = navegador.getCliente();
		cl.solicita((byte) 8, null);
		cl.solicita((byte) 7, null);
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
	 * Walks or builds the path one level per call under parent, inserting new items in
	 * case-insensitive order, and returns the leaf item when it already existed or was created at
	 * this level. When an intermediate directory has to be created, the rest is built by the
	 * recursive call but this call returns null; tipo is only passed along.
	 */
	public TreeItem creaItemTag(TreeItem parent, String[] path, int tipo) {
		try {
			// busca entre los hijos algún elemento que se llame igual
			TreeItem[] ts = parent.getItems();

			for (TreeItem t : ts) {

				if (t.getText().equals(path[0])) {
					if (path.length == 1) {
						return t;
					}
					return creaItemTag(t, Arrays.copyOfRange(path, 1, path.length), tipo);
				}
			}

			// no existe en el árbol
			if (path.length == 1) {
				// crea el item final (es una tag)
				int posicion = getPosicionInsertar(path[0], parent);
				TreeItem t = new TreeItem(parent, SWT.NONE, posicion);
				t.setText(path[0]);
				return t;
			}
			// crea un directorio
			int posicion = getPosicionInsertar(path[0], parent);
			TreeItem t = new TreeItem(parent, SWT.NONE, posicion);
			t.setText(path[0]);

			// continua con el siguiente nivel
			creaItemTag(t, Arrays.copyOfRange(path, 1, path.length), tipo);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Index of the first child whose text sorts after nombre, ignoring case, or the end; with
	 * children "alfa" and "gamma", inserting "beta" returns 1.
	 */
	private int getPosicionInsertar(String nombre, TreeItem parent) {

		int eje;
		for (int i = 0; i < parent.getItemCount(); i++) {
			String actual = parent.getItem(i).getText();
			eje = actual.compareToIgnoreCase(nombre);
			if (eje > 0) {
				return i;
			}
		}
		return parent.getItemCount();
	}

	/**
	 * Picks and caches the icon for a directory (tipo 0) or a tag (tipo 1): a reliability of 90 or
	 * more gives the normal icon, anything lower the warning icon. Any other tipo, or a loading
	 * failure, is caught and answered with the question-mark icon.
	 */
	protected Image getImagenByTipo(int tipo, Display display, int fiabilidad) {
		if (display.isDisposed()) {
			return null;
		}
		try {
			switch (tipo) {
			case 0: // directorio
				if (fiabilidad >= 90) {
					if (imgDir == null) {
						imgDir = new Image(display,
								getClass().getResourceAsStream("/icons/spgn/treemodulos/directorio16x16.png"));
					}
					return imgDir;
				} else {
					if (imgDirAviso == null) {
						imgDirAviso = new Image(display,
								getClass().getResourceAsStream("/icons/spgn/treeTag/directorioAviso16x16.png"));
					}
					return imgDirAviso;
				}

			case 1: // tag
				if (fiabilidad >= 90) {
					if (imgTag == null) {
						imgTag = new Image(display,
								getClass().getResourceAsStream("/icons/spgn/treeTag/TagPlc16x16.png"));
					}
					return imgTag;
				} else {
					if (imgTagAviso == null) {
						imgTagAviso = new Image(display,
								getClass().getResourceAsStream("/icons/spgn/treeTag/TagPlcAviso16x16.png"));
					}
					return imgTagAviso;
				}

			default:
				throw new IllegalArgumentException("Unexpected value: " + tipo);

			}
		} catch (Exception e) {
			System.err.println("getImagenByTipo  --> " + e.getMessage());
			if (imgInterrogante == null) {
				imgInterrogante = new Image(display,
						getClass().getResourceAsStream("/icons/spgn/treeTag/interrogante16x16.png"));
			}
			return imgInterrogante;

		}

	}

	/**
	 * Item 0 is the "/" root created in createPartControl.
	 */
	public TreeItem getRaiz() {
		return arbolTags.getItem(0);
	}

	private TreeItem getItemByPath(String path) {
		return getItemByPath(path, arbolTags.getItem(0));

	}

	private TreeItem getItemByPath(String path, TreeItem dir) {
		return getItemByPath(path.split("/"), dir);
	}

	/**
	 * Matches one path segment per level against the children's first column, starting below dir;
	 * an empty or unmatched path gives null, and so does one with a leading "/", because its first
	 * segment is "".
	 */
	private TreeItem getItemByPath(String[] path, TreeItem dir) {
		if (path == null) {
			return null;
		}
		if (path.length > 0) {

			for (int i = 0; i < dir.getItemCount(); i++) {
				TreeItem ti = dir.getItem(i);
				if (ti != null && ti.getText(0).equals(path[0])) {
					if (path.length == 1) {
						return ti;
					}
					return getItemByPath(Arrays.copyOfRange(path, 1, path.length), ti);
				}
			}
		}
		return null;
	}

	/**
	 * Joins item texts from the top down but leaves out the top-level item: for root "/" > planta
	 * > Bomba1 it returns "planta/Bomba1", and for the root itself it returns "/".
	 */
	private String getPath(TreeItem ti) {
		if (ti == null) {
			return "";
		}
		try {
			TreeItem parent = ti.getParentItem();
			String resultado = ti.getText();
			while (parent != null) {
				TreeItem parentAnt = parent;
				parent = parent.getParentItem();
				if (parent != null) {
					resultado = parentAnt.getText() + "/" + resultado;
				}
			}

			return resultado;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";

	}

	/**
	 * Sets the tag icon and its warning flag from a numeric reliability string (90 or more clears
	 * the warning), then refreshes the directory icons above it; text that is not an integer
	 * changes nothing.
	 */
	public void setFiablidad(TreeItem iTag, Tag tag, String fiabilidad) {
		try {
			int fi = Integer.parseInt(fiabilidad);
			if (fi >= 90) {

				iTag.setImage(getImagenByTipo(1, iTag.getDisplay(), fi));
				tag.setAviso(false);

			} else {
				iTag.setImage(getImagenByTipo(1, iTag.getDisplay(), fi));
				tag.setAviso(true);

			}
			TreeItem tParent = iTag.getParentItem();

			if (tParent == null) {
				return;
			}

			DirectorioTag dParent = tag.getParent();

			if (dParent == null) {
				return;
			}

			// propaga un aviso/no aviso en el directorio:
			setFiablidadDirectorio(tParent, dParent);

		} catch (NumberFormatException e) {

			e.printStackTrace();
		}
	}

	/**
	 * A directory's icon follows only its model warning flag, mapped to reliability 0 or 100, and
	 * the update climbs while both the tree parent and the model parent exist. It returns false
	 * when a widget call throws, for example on a disposed item.
	 */
	private boolean setFiablidadDirectorio(TreeItem iDir, DirectorioTag dDir) {

		try {
			if (iDir == null || dDir == null) {
				return true;
			}
			boolean resultado = false;

			resultado |= dDir.isAviso();

			// fiabilidad directorio:
			int fiabilidad = 100;
			if (resultado) {
				fiabilidad = 0;
			}

			iDir.setImage(getImagenByTipo(0, iDir.getDisplay(), fiabilidad));

			TreeItem tParent = iDir.getParentItem();
			if (tParent == null) {
				return true;
			}

			DirectorioTag dParent = dDir.getParent();
			if (dParent == null) {
				return true;
			}
			setFiablidadDirectorio(tParent, dParent);
			return true;
		} catch (Exception e) {
			// si el objeto ha sido dispuesto, no hay que seguir comprobando
			System.err.println("Ha ocurrido un error con el dipose ");
			return false;
		}
	}

	/**
	 * Makes the given tag's properties the active set and pushes each value into the widget with
	 * the same key: text is copied, combos are selected by the value parsed as an index, and check
	 * boxes are ticked only for "true". Keys with no widget are skipped.
	 */
	public void cargaDetalleTag(Tag t) {
		propertiesActiva = t.getProperties();
		for (Map.Entry<Object, Object> param : propertiesActiva.entrySet()) {
			String key = (String) param.getKey();
			String valor = (String) param.getValue();
			Widget w = camposDetalle.get(key);
			if (w instanceof Text) {
				((Text) w).setBackground(Colores.cBlanco);
				((Text) w).setText(valor);
			} else if (w instanceof Combo) {
				((Combo) w).select(Integer.parseInt(valor));
			} else if (w instanceof Button) {
				boolean b = false;
				if (valor.trim().equalsIgnoreCase("true")) {
					b = true;
				}
				((Button) w).setSelection(b);
			}

		}
	}

	private void getPropertiesTagIndividual() {

		// First pass: every key already in the active set is blanked and then refilled from its
		// widget, so keys with no form widget end up as "".
		Iterator<Object> keys = propertiesActiva.keySet().iterator();

		while (keys.hasNext()) {
			String key = (String) keys.next();
			propertiesActiva.put(key, "");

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
						System.err.println("El texto del combo es " + texto);
						String[] textos = cmb.getItems();

						for (int i = 0; i < textos.length; i++) {
							if (textos[i].equalsIgnoreCase(texto)) {

								propertiesActiva.put(key, cmb.getItem(i));
							}
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (w instanceof Button) {

				if (((Button) w).getSelection()) {
					propertiesActiva.put(key, "true");
				} else {
					propertiesActiva.put(key, "false");
				}

			}

		}

		// Second pass: every form widget writes its value, so keys that are not yet in the active
		// set are added too.
		Iterator<String> keysCampos = camposDetalle.keySet().iterator();

		while (keysCampos.hasNext()) {
			String key = keysCampos.next();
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
						System.err.println("El texto del combo es " + texto);
						String[] textos = cmb.getItems();

						for (int i = 0; i < textos.length; i++) {
							if (textos[i].equalsIgnoreCase(texto)) {

								propertiesActiva.put(key, cmb.getItem(i));
							}
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (w instanceof Button) {

				if (((Button) w).getSelection()) {
					propertiesActiva.put(key, "true");
				} else {
					propertiesActiva.put(key, "false");
				}

			}

		}

		// Drops any entry with an empty key so it is not serialised.
		propertiesActiva.remove("");
	}

	public void setFeulSinc(long time) {
		if (feulSinc == null) {
			feulSinc = new GregorianCalendar();
		}
		feulSinc.setTimeInMillis(time);

		// Fields are not zero-padded, so 9:05:03 appears as "9:5:3"; the fields are read in the
		// calendar's default time zone.
		String fecha = "sincronizado (" + feulSinc.get(Calendar.DAY_OF_MONTH) + "/"
				+ (feulSinc.get(Calendar.MONTH) + 1) + "/" + feulSinc.get(Calendar.YEAR) + "  "
				+ feulSinc.get(Calendar.HOUR_OF_DAY) + ":" + feulSinc.get(Calendar.MINUTE) + ":"
				+ feulSinc.get(Calendar.SECOND) + ")";
		lblfeUlSinc.setText(fecha);

	}

	/**
	 * A null colour keeps the current colour and null text keeps the current text, so either part
	 * can be changed on its own.
	 */
	public void setTextoEstado(String txt, Color color) {
		if (color != null) {
			lblEstado.setForeground(color);
		}

		if (txt != null) {
			lblEstado.setText(txt);
		}
	}
}
