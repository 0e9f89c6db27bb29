/*
 * Builds and runs a navigator view: a connect button, a status label and a tree whose entries open
 * the project's editors through LanzadorEditores. createPartControl must run first, because it
 * creates the shared Estado map, fills it from the saved connection settings, registers the
 * ClienteSpgn in the workbench service context and builds every widget the other methods touch.
 * The client then reports its connection state through setEstadoCliente, which swaps the button
 * icon, colours and label text. Each editor hands itself back through a setter, and each lazy
 * getter or sincroniza method launches its editor when that field is still null. Work that touches
 * the modules editor is queued on the UI thread with asyncExec.
 */
package velvalix.view;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.internal.workbench.E4Workbench;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

import spgn.pgn.opc.tag.serverssh.ClienteSpgn;

import velvalix.colores.Colores;
import velvalix.editors.alarmas.EditorAlarmas;
import velvalix.editors.bbdd.EditorBBDD;
import velvalix.editors.conexion.EditorConexion;
import velvalix.editors.correo.EditorCorreo;
import velvalix.editors.dispositivos.EditorDispositivos;
import velvalix.editors.hmi.EditorHMI;
import velvalix.editors.hmi.UtilWB;
import velvalix.editors.log.EditorLog;
import velvalix.editors.modulos.Directorio;
import velvalix.editors.modulos.EditorModulos;
import velvalix.editors.publicar.EditorPublicar;
import velvalix.editors.tags.DirectorioTag;
import velvalix.editors.tags.EditorTags;
import velvalix.editors.temporizadores.EditorTemporizador;
import velvalix.editors.usuarios.EditorUsuarios;
import velvalix.estado.Estado;
import velvalix.parts.LanzadorEditores;

public class VistaNavegador extends ViewPart {

	public TreeMap<Byte, Long> progresoTransferencia = new TreeMap<>();

	private Estado estado;

	/**
	 * Created with the view; createPartControl injects it and publishes it in the service context,
	 * so any replacement passed to setCliente is not registered there.
	 */
	private ClienteSpgn cliente = new ClienteSpgn();

	private Directorio raizLocal = new Directorio("", null);

	private DirectorioTag raizDirTag = new DirectorioTag(null, "raiz");

	/**
	 * Set true when the connect button starts a connection and false when state 1 arrives; nothing
	 * in this class reads it.
	 */
	boolean refrescaMensaje = false;

	private Tree arbol;

	private Display display;

	private ToolBar tB;

	private ToolItem itemConectar;

	private Label lblInfo;

	/**
	 * Written at the end of setEstadoCliente, but the connect button reads "keyEstadoCliente" from
	 * the Estado map instead of this field.
	 */
	private int estadoCliente;

	private Properties ajustesConexion;

	private EditorTags eT;

	EditorModulos eM = null;

	private EditorDispositivos eD;

	private Composite parent;

	private EditorBBDD eBD;

	private EditorTemporizador eTimer;

	private EditorAlarmas eA;

	private EditorCorreo eMail;

	private EditorPublicar ePup;

	private EditorConexion eCon;

	private EditorHMI eHMI;

	private EditorUsuarios eUSR;

	private EditorLog eLOG;

	private Image imgDefecto;

	private Image imagenrj45;

	/**
	 * A path relative to the workspace location, joined with the platform separator;
	 * checkWindowBuilder appends it to the workspace root.
	 */
	final String pathWBCore = ".metadata"+File.separator+".plugins"+File.separator+"org.eclipse.wb.core"+File.separator+
				"palettes"+File.separator+"org.eclipse.wb.swing.commands";
	
	
	@Override
	public void createPartControl(Composite parent) {

		this.parent = parent;

		this.display = parent.getDisplay();

		// Registering the client in the global service context lets injected code elsewhere look
		// up this same ClienteSpgn instance.
		IEclipseContext context = E4Workbench.getServiceContext();

		ContextInjectionFactory.inject(cliente, context);
		context.set(ClienteSpgn.class, cliente);

		// Estado must exist before leeAjustesConexion, which returns without doing anything while
		// it is null.
		estado = new Estado(this);

		this.cliente.setNavegador(this);

		leeAjustesConexion();

		// With no layout, every widget is placed by absolute bounds here and again in the Resize
		// listener below.
		parent.setLayout(null);

		tB = new ToolBar(parent, SWT.FLAT);

		tB.setBounds(0, 5, 35, 25);

		tB.setBackground(Colores.cBlanco);

		itemConectar = new ToolItem(tB, SWT.FLAT | SWT.PUSH);

		new ToolItem(tB, SWT.SEPARATOR);

		lblInfo = new Label(parent, SWT.NONE);

		lblInfo.setText("Sin Conexion");

		lblInfo.setBounds(tB.getBounds().width, 5, parent.getBounds().width - tB.getBounds().width, 20);

		lblInfo.setBackground(Colores.cBlanco);

		// The field starts null, so the first call always loads the grey icon; later icons are
		// swapped in by setEstadoCliente.
		if (imagenrj45 == null)
			imagenrj45 = new Image(
                            display, getClass().getResourceAsStream("/icons/spgn/png/rj45_gris16x16.png"));

		itemConectar.setImage(imagenrj45);

		itemConectar.setToolTipText("CONECTAR");

		// Disposes whatever image the button holds when it is destroyed, which after a state
		// change is the last icon setEstadoCliente set.
		itemConectar.addDisposeListener(lis -> {

			if (!itemConectar.getImage().isDisposed()) {
				itemConectar.getImage().dispose();
			}

		});

		// Each child item below gets an image from getImage plus a dispose listener that frees
		// that image when the item is destroyed.
		setArbol(new Tree(parent, SWT.BORDER));

		TreeItem raiz = new TreeItem(arbol, SWT.NONE);

		raiz.setImage(getImage("/icons/spgn/png/aspas16x16.png"));

		arbol.setBounds(0, 35, parent.getBounds().width, parent.getBounds().height - 20);

		raiz.addDisposeListener(lis -> {

			if (!raiz.getImage().isDisposed()) {
				raiz.getImage().dispose();
			}

		});

		TreeColumn t = new TreeColumn(getArbol(), SWT.LEFT);

		t.setWidth(200);

		t.setResizable(true);

		TreeItem conexion = new TreeItem(raiz, SWT.NONE);

		conexion.setImage(getImage("/icons/spgn/png/red_Ok16x16.png"));

		conexion.setText("Conexi\u00f3n");

		conexion.addDisposeListener(lis -> {

			if (!conexion.getImage().isDisposed()) {
				conexion.getImage().dispose();
			}

		});

		TreeItem tags = new TreeItem(raiz, SWT.NONE);
		tags.setImage(getImage("/icons/spgn/png/TagPlc16x16.png"));
		tags.setText("Tags");
		tags.addDisposeListener(lis -> {
			if (!tags.getImage().isDisposed()) {
				tags.getImage().dispose();
			}
		});

		TreeItem modulos = new TreeItem(raiz, SWT.NONE);
		modulos.setImage(getImage("/icons/spgn/png/tazaJava16x16.png"));
		modulos.setText("Modulos");
		modulos.addDisposeListener(e -> {
			if (!modulos.getImage().isDisposed()) {
				modulos.getImage().dispose();
			}
		});

		TreeItem dispositivo = new TreeItem(raiz, SWT.NONE);
		dispositivo.setImage(getImage("/icons/spgn/png/automata16x16.png"));
		dispositivo.setText("Dispositivos");
		dispositivo.addDisposeListener(e -> {
			if (!dispositivo.getImage().isDisposed()) {
				dispositivo.getImage().dispose();
			}

		});

		TreeItem basesDatos = new TreeItem(raiz, SWT.NONE);
		basesDatos.setImage(getImage("/icons/spgn/png/bbdd16x16.PNG"));
		basesDatos.setText("Bases de Datos");
		basesDatos.addDisposeListener(lis -> {
			if (!basesDatos.getImage().isDisposed()) {
				basesDatos.getImage().dispose();
			}

		});

		TreeItem temporizadores = new TreeItem(raiz, SWT.NONE);
		temporizadores.setImage(getImage("/icons/spgn/png/timer16x16.png"));
		temporizadores.setText("Temporizadores");
		temporizadores.addDisposeListener(lis -> {
			if (!temporizadores.getImage().isDisposed()) {
				temporizadores.getImage().dispose();
			}
		});

		TreeItem alarmas = new TreeItem(raiz, SWT.NONE);
		alarmas.setImage(getImage("/icons/spgn/png/baliza16x16.png"));
		alarmas.setText("Alarmas");
		alarmas.addDisposeListener(lis -> {
			if (!alarmas.getImage().isDisposed()) {
				alarmas.getImage().dispose();
			}
		});


		TreeItem correo = new TreeItem(raiz, SWT.NONE);
		correo.setImage(getImage("/icons/spgn/png/eMail16x16.png"));
		correo.setText("Correo");
		correo.addDisposeListener(lis -> {
			if (!correo.getImage().isDisposed()) {
				correo.getImage().dispose();
			}
		});


		TreeItem publicar = new TreeItem(raiz, SWT.NONE);
		publicar.setImage(getImage("/icons/spgn/treeTag/subirNube16x16.png"));
		publicar.setText("Publicar");
		publicar.addDisposeListener(lis -> {
			if (!publicar.getImage().isDisposed()) {
				publicar.getImage().dispose();
			}
		});

		TreeItem hmi = new TreeItem(raiz, SWT.NONE);
		hmi.setImage(getImage("/icons/spgn/treeHMI/tabla16x16.png"));
		hmi.setText("HMI");
		hmi.addDisposeListener(lis -> {
			if (!hmi.getImage().isDisposed()) {
				hmi.getImage().dispose();
			}
		});

		TreeItem usuarios = new TreeItem(raiz, SWT.NULL);
		usuarios.setImage(getImage("/icons/spgn/png/login16x16.png"));
		usuarios.setText("Usuarios");
		usuarios.addDisposeListener(lis -> {
			if (!usuarios.getImage().isDisposed()) {
				usuarios.getImage().dispose();
			}
		});

		TreeItem log = new TreeItem(raiz, SWT.NONE);
		log.setImage(getImage("/icons/spgn/png/block16x16.png"));
		log.setText("Logs");
		log.addDisposeListener(lis -> {
			if (!log.getImage().isDisposed()) {
				log.getImage().dispose();
			}
		});

		// Items are matched by identity against the locals captured here, so each click opens at
		// most one editor, passing true to the launcher.
		arbol.addListener(SWT.Selection, event -> {
			String string = event.detail == SWT.CHECK ? "Checked" : "Selected";

			System.out.println(event.item + " " + string);

			// A selection event with no item, for example on empty space, is ignored after being
			// printed.
			if (event.item == null) {
				return;
			}

			if (event.item == conexion) {

				LanzadorEditores.lanzaEditorConexion(this, true);

			} else if (event.item == tags) {

				LanzadorEditores.lanzaEditorTags(this, true);

			} else if (event.item == modulos) {

				LanzadorEditores.lanzaEditorModulos(this, true);

			} else if (event.item == dispositivo) {

				LanzadorEditores.lanzaEditorDispositivos(this, true);

			} else if (event.item == basesDatos) {

				LanzadorEditores.lanzaEditorBasesDatos(this, true);

			} else if (event.item == temporizadores) {

				LanzadorEditores.lanzaEditorTemporizadores(this, true);

			} else if (event.item == alarmas) {
				
				LanzadorEditores.lanzaEditorAlarmas(this, true);
				
			} else if (event.item == correo) {
				LanzadorEditores.lanzaEditorCorreo(this, true);
			} else if (event.item == publicar) {
				LanzadorEditores.lanzaEditorPublicar(this, true);
			}

			// This second chain is evaluated on its own, but since every item is distinct it never
			// matches an item already handled above.
			if (event.item == hmi) {
				LanzadorEditores.lanzaEditorHMI(this, true);

			} else if (event.item == usuarios) {

				LanzadorEditores.lanzaEditorUsuarios(this, true);

			} else if (event.item == log) {
				LanzadorEditores.lanzaEditorLog(this, true);
			}

		});

		// Re-lays out the three widgets from the parent's current size; after a resize the toolbar
		// is 20 high and the tree starts at y 25, instead of the initial 25 and 35.
		parent.addListener(SWT.Resize, e -> {
			tB.setBounds(0, 5, 35, 20);

			lblInfo.setBounds(tB.getBounds().width, 5, parent.getBounds().width - tB.getBounds().width, 20);
			arbol.setBounds(0, 25, parent.getBounds().width, parent.getBounds().height - 20);
		});

		itemConectar.addListener(SWT.Selection, e -> {

			try {

				// This local shadows the field and comes from the Estado map; a missing key gives
				// a null that fails the int unboxing, and the catch below prints that failure.
				int estadoCliente = (int) getEstado().get("keyEstadoCliente");

				switch (estadoCliente) {

				// State 0, not connected: opens the connection editor, asks for a connection
				// through "keyOrdenConectar" and turns the toolbar and label orange until
				// setEstadoCliente reports progress.
				case 0:

					LanzadorEditores.lanzaEditorConexion(this, false);

					getEstado().put("keyOrdenConectar", true);

					setStatusMensaje("Conectando ......");

					tB.setBackground(Colores.cNaranja);

					lblInfo.setBackground(Colores.cNaranja);

					itemConectar.setToolTipText("DESCONECTAR");

					refrescaMensaje = true;

					break;

				// States 1 to 3 all clear the connect order, so pressing the button while
				// connecting, connected or in login error acts as a disconnect request.
				case 1:

					getEstado().put("keyOrdenConectar", false);

					break;

				case 2:

					getEstado().put("keyOrdenConectar", false);

					break;

				case 3:

					getEstado().put("keyOrdenConectar", false);

					break;

				// An unknown state throws here, and the surrounding catch only prints it, so the
				// click has no other effect.
				default:
					throw new IllegalArgumentException("Unexpected value: " + estadoCliente);
				}

			} catch (Exception ex) {

				ex.printStackTrace();
			}

		});

		// Blocks the thread running createPartControl for 5000 ms before the four editors are
		// closed by id.
		duerme(5000);

		this.cierraEditor("velvaLix.editorConexion");

		this.cierraEditor("velvaLix.editorModulos");

		this.cierraEditor("velvaLix.editorTags");

		this.cierraEditor("velvaLix.editorDispositivos");

		raiz.setExpanded(true);

		// Runs after the tree is built and the editors are closed, so the listing reflects what is
		// still open.
		LanzadorEditores.listaEditoresAbiertos();
		
		checkWindowBuilder();
	}

	/**
	 * Crea en el workspace la paleta de comandos de WindowBuilder si no existe
	 */
	private void checkWindowBuilder() {
		
		// The workspace root's filesystem location is the base to which pathWBCore is appended.
		IWorkspaceRoot wSpcRoot = ResourcesPlugin.getWorkspace().getRoot();
		String pahtWS =  wSpcRoot.getLocation().toString();
		
		String pathTotal = pahtWS + File.separator+pathWBCore;
		
		File fPalete = new File(pathTotal);

		// An existing file is left untouched, so the content is written only once per workspace.
		if(fPalete.exists()) {
			System.out.println("Existe, no hago nada");
		}
		else {
			System.out.println("El fichero no existe");
			// Missing parent directories are created first, because FileWriter fails if its
			// directory does not exist.
			File parent = fPalete.getParentFile();
			if(!parent.exists()) {
				parent.mkdirs();
			}				
			try {
				// try-with-resources closes the writer even if the write throws; an IOException is
				// only printed, leaving the file missing or partly written.
				try (FileWriter fw = new FileWriter(fPalete);) {
					fw.write(UtilWB.getCommand());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	private void duerme(int i) {
		try {
			Thread.sleep(i);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns silently at the first missing workbench, window or page, so it is harmless when no
	 * workbench window is active.
	 */
	public void cierraEditor(String nombreEditor) {
		IWorkbench iw = PlatformUI.getWorkbench();
		if (iw == null)
			return;
		IWorkbenchWindow awW = iw.getActiveWorkbenchWindow();
		if (awW == null)
			return;
		IWorkbenchPage page = awW.getActivePage();
		if (page == null)
			return;

		// The editor is found by its id through LanzadorEditores; if none is open, nothing
		// happens.
		IEditorReference e = LanzadorEditores.getEditor(page, nombreEditor);
		if (e != null) {
			e.getEditor(false);
			// Passing false to closeEditors closes without saving, so unsaved changes in that
			// editor are discarded.
			page.closeEditors(new IEditorReference[] { e }, false);
		}

	}

	/**
	 * The Image is built from the stream that tests that the resource exists. A found resource
	 * gives a new Image that its caller must dispose. A missing or failing one gives the shared
	 * imgDefecto, which is created only once.
	 */
	public Image getImage(String pathImg) {

		try {
			// try-with-resources closes the resource stream once the Image has been read from it.
			try (InputStream is = getClass().getResourceAsStream(pathImg);) {

				if (is != null) {
					return new Image(display, is);
				} else {
					System.err.println("No se ha podido cargar la imagen " + pathImg);
					if (imgDefecto == null) {
						imgDefecto = new Image(display, getClass().getResourceAsStream("/icons/sample.png"));
					}
					return imgDefecto;
				}

			}
		} catch (Exception e) {

			e.printStackTrace();

			if (imgDefecto == null) {
				imgDefecto = new Image(display, getClass().getResourceAsStream("/icons/sample.png"));
			}
			return imgDefecto;
		}

	}

	/**
	 * getEditor(false) does not restore the editor, so an editor that is open but not yet
	 * instantiated is left open; unlike cierraEditor, this method has no null checks on the
	 * workbench chain.
	 */
	private void cierraEditorModulos() {

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		IEditorReference e = LanzadorEditores.getEditor(page, "velvaLix.editorModulos");

		if (e != null) {

			IEditorPart eM = e.getEditor(false);

			if (eM != null) {

				page.closeEditor(eM, false);
			}

		}
	}

	private void cierraEditorConexion() {

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		IEditorReference e = LanzadorEditores.getEditor(page, "velvaLix.editorConexion");

		if (e != null) {

			IEditorPart eM = e.getEditor(false);

			if (eM != null) {

				page.closeEditor(eM, false);
			}

		}
	}

	/**
	 * 
	 * Lee los ajustes de conexion de disco si exite y los guarda en el estado
	 * 
	 */

	public void leeAjustesConexion() {

		if (getEstado() == null) {
			return;
		}

		// Every key of the saved Properties is copied into Estado unchanged, overwriting any value
		// already stored under the same key.
		this.ajustesConexion = EditorConexion.getAjustesConexionGuardados();

		this.ajustesConexion.keySet().forEach(valor -> getEstado().put(valor, ajustesConexion.get(valor)));
	}

	public Tree getArbol() {
		return arbol;
	}

	public void setArbol(Tree arbol) {
		this.arbol = arbol;
	}

	public ClienteSpgn getCliente() {
		return cliente;
	}

	public void setCliente(ClienteSpgn cliente) {
		this.cliente = cliente;
	}


	@Override
	public void setFocus() {

	}

	/**
	 * el estado del cliente 0 No conectado 1 conectando 2 conectado 3
	 * error de login
	 **/

	public void setEstadoCliente(int estadoCliente) {

		// Each case disposes the previous connect icon before loading the next one through
		// getImage, so only one icon stays alive at a time.
		try {

			switch (estadoCliente) {

			case 0:

				if (!imagenrj45.isDisposed())
					imagenrj45.dispose();

				imagenrj45 = getImage("/icons/spgn/png/rj45_gris16x16.png");

				itemConectar.setImage(imagenrj45);

				itemConectar.setToolTipText("CONECTAR");

				tB.setBackground(Colores.cBlanco);

				lblInfo.setBackground(Colores.cBlanco);

				tB.redraw();

				lblInfo.redraw();

				setStatusMensaje("Sin Conexion");

				break;

			// State 1, connecting: only the label turns orange here; the toolbar keeps the colour
			// set by the connect button.
			case 1:

				if (!imagenrj45.isDisposed())
					imagenrj45.dispose();

				imagenrj45 = getImage("/icons/spgn/png/rj45_rojo16x16.png");

				itemConectar.setImage(imagenrj45);

				lblInfo.setBackground(Colores.cNaranja);

				itemConectar.setToolTipText("DESCONECTAR");

				refrescaMensaje = false;

				tB.redraw();

				lblInfo.redraw();

				setStatusMensaje("Conectando ............... ");

				break;

			case 2:

				if (!imagenrj45.isDisposed())
					imagenrj45.dispose();

				imagenrj45 = getImage("/icons/spgn/png/rj45_verde16x16.png");

				itemConectar.setImage(imagenrj45);

				tB.setBackground(Colores.cVerdeConectado);

				lblInfo.setBackground(Colores.cVerdeConectado);

				itemConectar.setToolTipText("DESCONECTAR");

				tB.redraw();

				lblInfo.redraw();

				setStatusMensaje("CONECTADO OK  ");

				break;

			// State 3, login error: the icon, tooltip and text change, but the toolbar and label
			// keep their previous colours.
			case 3:
				if (!imagenrj45.isDisposed())
					imagenrj45.dispose();

				imagenrj45 = getImage("/icons/spgn/png/cerrado01_Rojo16x16.png");

				itemConectar.setImage(imagenrj45);

				itemConectar.setToolTipText("DESCONECTAR");

				setStatusMensaje("Error NO LOGIN ............... ");

				break;

			default:
				throw new IllegalArgumentException("Unexpected value: " + estadoCliente);
			}

			// Redraws the toolbar one more time after any valid case, provided the widget still
			// exists.
			if (!tB.isDisposed())

				tB.redraw();

		} catch (Exception ex) {

			ex.printStackTrace();
		}

		// Stored even when the switch threw; for example setEstadoCliente(7) prints the exception
		// and still records 7.
		this.estadoCliente = estadoCliente;

	}

	@Override
	public void dispose() {

		// The modules editor is closed before super.dispose tears down the view.
		this.cierraEditorModulos();

		super.dispose();
	}

	public void setStatusMensaje(String txt) {

		// Reads Estado without a null check, so this must not run before createPartControl has
		// created it.
		String logCliente = (String) getEstado().get("keyLogCliente");

		if (lblInfo != null && !lblInfo.isDisposed()) {

			// With no client log the text is shown as given; otherwise the log is appended in
			// parentheses, so "Sin Conexion" with log "abc" shows "Sin Conexion  ( abc )".
			if (logCliente == null) {

				lblInfo.setText(txt);
			}

			else {

				lblInfo.setText(txt + "  ( " + logCliente + " )");
			}

		}

	}

	/**
	 * 
	 * pone el objeto en el estado compartido
	 * 
	 * @param key
	 * 
	 * @param object
	 * 
	 */

	public Object putEstado(Object key, Object object) {

		return getEstado().put(key, object);
	}

	/**
	 * Reads the map directly instead of going through getEstado, with the same requirement that
	 * createPartControl has run.
	 */
	public Object getEstado(Object key) {

		return estado.get(key);
	}

	public void openEditorConexion() {

		// Runs later on the UI thread and only prints the children of the first root item; an
		// empty tree throws inside the try and the exception is printed.
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {

				try {

					TreeItem[] items = getArbol().getItems()[0].getItems();

					for (int i = 0; i < items.length; i++) {

						System.out.println(items[i].toString());

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	public EditorConexion getEditorConexion() {
		return eCon;
	}

	public void setEditorConexion(EditorConexion eCon) {
		this.eCon = eCon;
	}

	/**
	 * Hands the local directory root to Directorio.sincroProyectos, which works on that tree.
	 */
	public void sincroDirectorios() {

		Directorio.sincroProyectos(raizLocal); // Pasamos el arbol de directorios
	}

	public Directorio getRaizLocal() {
		return raizLocal;
	}

	public Estado getEstado() {
		return estado;
	}



	public void sincroArbolModulos() {
		// Queued with asyncExec so that the workbench and editor are touched on the UI thread;
		// getEditor(true) restores the modules editor if needed before its tree is synced.
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {

				try {

					IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

					IEditorReference e = LanzadorEditores.getEditor(page, "velvaLix.editorModulos");

					if (e != null) {

						EditorModulos eM = (EditorModulos) e.getEditor(true);

						eM.sincroArbol();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}
	
	
	
	

	public void refrescaProyecto() {

		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {

				try {

					IWorkbenchWindow wb = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

					// Returns when there is no active workbench window; the page is then fetched
					// again through the same chain.
					if (wb == null)
						return;

					IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

					IEditorReference e = LanzadorEditores.getEditor(page, "velvaLix.editorModulos");

					if (e != null) {

						EditorModulos eM = (EditorModulos) e.getEditor(true);

						eM.refrescaProyecto();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	public void sincroProgressBar(long length) {

		Runnable r;

		// The runnable goes through ejecutaGrafico to the UI thread; unlike the methods above, it
		// has no try, so a failure inside it is not caught here.
		ejecutaGrafico(r = () -> {

			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

			IEditorReference e = LanzadorEditores.getEditor(page, "velvaLix.editorModulos");

			if (e != null) {

				EditorModulos eM = (EditorModulos) e.getEditor(true);

				eM.sincroProgressBar(length);

			}

		});

	}

	/**
	 * Calls the workbench directly rather than through asyncExec, so it expects to run on the UI
	 * thread; it returns null when the modules editor is not open.
	 */
	public Tree getTreeModulos() {

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		IEditorReference e = LanzadorEditores.getEditor(page, "velvaLix.editorModulos");

		if (e != null) {

			EditorModulos eM = (EditorModulos) e.getEditor(true);

			return eM.getArbol();
		}

		return null;
	}

	/**
	 * Display.getDefault().asyncExec queues the runnable on the UI thread and returns without
	 * waiting for it.
	 */
	public void ejecutaGrafico(Runnable r) {
		Display.getDefault().asyncExec(r);
	}

	public void setEditorModulos(EditorModulos eM) {
		this.eM = eM;
	}

	public EditorModulos getEditorModulos() {
		return this.eM;
	}

	public void setEditorDispositivos(EditorDispositivos eD) {
		this.eD = eD;
	}

	public void setEditorBBDD(EditorBBDD eBD) {
		this.eBD = eBD;
	}

	public EditorDispositivos getEditorDispositivos() {
		return this.eD;
	}

	public DirectorioTag getRaizDirTag() {

		return raizDirTag;
	}

	public void setEditorTags(EditorTags eT) {
		this.eT = eT;
	}

	public EditorTags getEditorTags() {
		return this.eT;
	}

	public Composite getParent() {
		return parent;
	}

	/**
	 * When the field is null the editor is launched first; the second check re-reads the field, so
	 * the sync runs only if that launch filled eT through setEditorTags.
	 */
	public void sincronizaTags() {

		if (eT == null) {

			LanzadorEditores.lanzaEditorTags(this, false);
		}

		if (eT != null) {

			this.eT.listenerSincronizaTags();
		}

	}

	/**
	 * Same pattern as sincronizaTags: launch the modules editor if needed, then sync only if eM is
	 * now set.
	 */
	public void sincronizaModulos() {

		if (eM == null) {

			LanzadorEditores.lanzaEditorModulos(this, false);
		}

		if (eM != null) {

			this.eM.atiendeSincronizaModulos();
		}

	}

	/**
	 * Same pattern for the devices editor and its setter.
	 */
	public void sincronizaDispositivos() {

		if (eD == null) {

			LanzadorEditores.lanzaEditorDispositivos(this, false);
		}

		if (eD != null) {

			this.eD.listenerSincroDispositivos();
		}

	}

	/**
	 * Same pattern for the database editor; when the launch does not set eBD, the call does
	 * nothing.
	 */
	public void sincronizaBBDD() {

		if (eBD == null) {

			LanzadorEditores.lanzaEditorBasesDatos(this, false);
		}

		if (eBD != null) {

			this.eBD.listenerSincroBBDD();
		}
	}


	/**
	 * The lazy getters from here on launch their editor when the field is null and then return the
	 * field, which is still null if the launch did not set it.
	 */
	public EditorBBDD getEditorBBDD() {

		if (eBD == null) {

			LanzadorEditores.lanzaEditorBasesDatos(this, false);
		}

		return this.eBD;
	}

	public EditorTemporizador getEditorTemporizadores() {

		if (eTimer == null) {

			LanzadorEditores.lanzaEditorTemporizadores(this, false);
		}

		return this.eTimer;
	}

	public void setEditorTimer(EditorTemporizador eTimer) {

		this.eTimer = eTimer;

	}

	/**
	 * Connection status comes from the local directory root, not from the estadoCliente field.
	 */
	public boolean isConected() {

		return this.raizLocal.isConectado();
	}




	public void setEditorAlarmas(EditorAlarmas eA) {
		this.eA = eA;
	}



	public EditorAlarmas getEditorAlarmas() {

		if (eA == null) {

			LanzadorEditores.lanzaEditorAlarmas(this, false);
		}

		return this.eA;
	}

	public void setEditorCorreo(EditorCorreo eMail) {
		this.eMail = eMail;
	}

	public EditorCorreo getEditorCorreo() {

		if (this.eMail == null) {

			LanzadorEditores.lanzaEditorCorreo(this, false);

		}

		return this.eMail;

	}

	public void setEditorPublicar(EditorPublicar ePup) {

		this.ePup = ePup;
	}



	public EditorPublicar getEditorPublicar() {

		if (this.ePup == null) {

			LanzadorEditores.lanzaEditorPublicar(this, false);

		}

		return this.ePup;

	}

	public void setEditorHMI(EditorHMI eHMI) {
		this.eHMI = eHMI;

	}

	/**
	 * Launches the HMI editor when none is registered and returns the registered instance.
	 */
	public EditorHMI getEditorHMI(EditorHMI ePup) {

		if (this.eHMI == null) {

			LanzadorEditores.lanzaEditorHMI(this, false);

		}

		return this.eHMI;
	}

	public EditorUsuarios getEditorUsr() {



		if (eUSR == null) {

			LanzadorEditores.lanzaEditorUsuarios(this, false);

		}

		return eUSR;
	}

	public void setEditorUsuarios(EditorUsuarios eUSR) {
		this.eUSR = eUSR;
	}

	public void setEditorLog(EditorLog eLOG) {
		this.eLOG = eLOG;
	}

	public EditorLog getEditorLog() {
		if (eLOG == null) {
			LanzadorEditores.lanzaEditorLog(this, false);
		}
		return this.eLOG;
	}

	public boolean versionCorrecta(float minimaF) {

		// Both versions are scaled by 1000 and truncated, so they are compared to three decimals:
		// 2.5 gives 2500, 3.0 gives 3000, and 2500 < 3000 shows the dialog and returns false.
		int version = (int) (getCliente().getVersionScada() * 1000f);

		int minima = (int) (minimaF * 1000f);

		if (version < minima) {

			// The dialog title and text show the detected version and minimaF.
			MessageBox mb = new MessageBox(getParent().getShell());
			mb.setText("VERSION DETECTADA  " + getCliente().getVersionScada());
			mb.setMessage("EL SCADA AL QUE ESTAS CONECTADO ES UNA VERSION INFERIOR A LA " + minimaF + " \n O NO ESTAS CONECTADO A NINGUN SCADA");
			mb.open();
			// Returns false only after the modal dialog is closed, because MessageBox.open blocks
			// until then.
			return false;
		}

		return true;

	}

	public ToolItem getBtnConectar() {
		return this.itemConectar;
	}
}
