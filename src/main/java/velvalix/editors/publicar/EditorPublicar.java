/*
 * Shows the files published on a remote server, and their backups, in two tables of an Eclipse
 * editor. User actions become requests sent through the navigator view's client: list, publish a
 * jar, copy, rename and delete. Rows arrive one by one as "%%"-separated strings in
 * setItemToPublicar, which sends names starting with "backup/" to the lower table and re-sorts
 * that table by date text after each insert. Uploads show a progress bar and two labels in the
 * toolbar, driven by subiendo, setProgreso and finSubida. The folder last used for publishing is
 * kept in a properties file, and the navigator is looked up from the workbench whenever none has
 * been set.
 */
package velvalix.editors.publicar;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.zip.CRC32;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

import spgn.pgn.opc.tag.serverssh.ClienteSpgn;
import spgn.pgn.opc.tag.serverssh.UtilSSH;

import velvalix.colores.Colores;
import velvalix.utilidades.Hora;
import velvalix.utilidades.UtilArray;
import velvalix.utilidades.ficheros.Archivo;
import velvalix.view.VistaNavegador;

public class EditorPublicar extends EditorPart {

	TreeItem t;
	Image imgJar;
	Image imgBck;
	boolean dirty = false;
	private Composite parent;
	private Display display;
	private ToolBar tb;
	private Table tblFile;
	private Table tblBkup;
	private ProgressBar pb;
	private Label lblFilePup;
	private Label lblFileProp;
	/**
	 * True until the parent's first Resize, which clears it and sends the initial file list
	 * request once.
	 */
	private boolean sincroInicial = true;
	/**
	 * Column titles of the published table; its length of three also bounds the column loop of the
	 * backup table.
	 */
	String[] header = new String[] { "nombre", "dimension", "fecha creacion"};
	String[] headerBckup = new String[] { "Archivo Respaldo", "dimension", "fecha creacion"};
	private VistaNavegador navegador; 
	/**
	 * Last folder chosen in the publish dialog, also the fallback when the settings file has no
	 * entry.
	 */
	private String ultimoDirPublicado;
	Properties ajustes = new Properties();
	/**
	 * Key under which ultimoDirPublicado is stored in ajustes.
	 */
	final String ajustesDirResuros = "dirRecursos";
	
	
	public EditorPublicar() {
		
	}

	/**
	 * Releases the two row icons that getImagen creates on first use; each toolbar icon is
	 * released by its own dispose listener.
	 */
	public void dispose() {
		
		if (imgJar != null && !imgJar.isDisposed())
			imgJar.dispose();
		
		if (imgBck != null && !imgBck.isDisposed())
			imgBck.dispose();
		
		super.dispose();
	}

	public void doSave(IProgressMonitor monitor) {

	}

	public void doSaveAs() {

	}

	/**
	 * Only records site and input; the tables are filled row by row through setItemToPublicar.
	 */
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {

		setSite(site);
		setInput(input);

	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public void createPartControl(Composite parent) {

		// --------------------------------------------------
		// GUI STUFF
		// --------------------------------------------------
		this.parent = parent;
		// With a null layout every child is placed by hand: the toolbar in createToolBar and the
		// sash in the Resize listener below.
		parent.setLayout(null);
		display = parent.getDisplay();
		createToolBar(parent);

		// The vertical sash stacks the published table above the backup table, in creation order.
		SashForm sashForm = new SashForm(parent, SWT.VERTICAL);
		
		tblFile = new Table(sashForm, SWT.FULL_SELECTION | SWT.BORDER);
		tblFile.setHeaderVisible(true);
		tblFile.setHeaderBackground(Colores.cGris03);
		tblFile.setHeaderForeground(Colores.cBlanco);
		// With three headers the columns get widths of 300, 200 and 500.
		for (int i = 0; i < header.length; i++) {
			TableColumn t = new TableColumn(tblFile, SWT.NONE);
			t.setText(header[i]);
			switch (i) {
			case 0:
				t.setWidth(300);
				break;
			case 1:
				t.setWidth(200);
				break;
			case 2:
				t.setWidth(500);
				break;
			case 3:
				t.setWidth(100);
				break;
			case 4:
				t.setWidth(100);
				break;
			case 5:
				t.setWidth(100);
				break;
			}
		}
		tblFile.redraw();
		
		tblFile.addListener(2097152, e ->  System.out.println("he pulsado"));
		
		tblBkup = new Table(sashForm, SWT.FULL_SELECTION | SWT.BORDER);
		tblBkup.setHeaderVisible(true);
		tblBkup.setHeaderBackground(Colores.cAzulOlombino);
		tblBkup.setHeaderForeground(Colores.cNaranja);
		tblBkup.setBackground(Colores.cGris02);
		tblBkup.setForeground(Colores.cBlanco);
		// Loops over header.length but takes titles from headerBckup; both arrays hold three
		// entries, so the indices stay in range.
		for (int i = 0; i < header.length; i++) {
			TableColumn t = new TableColumn(tblBkup, SWT.NONE);
			t.setText(headerBckup[i]);
			switch (i) {
			case 0:
				t.setWidth(300);
				break;
			case 1:
				t.setWidth(200);
				break;
			case 2:
				t.setWidth(500);
				break;
			case 3:
				t.setWidth(100);
				break;
			case 4:
				t.setWidth(100);
				break;
			case 5:
				t.setWidth(100);
				break;
			}
		}
		tblFile.redraw();


		
		
		// Keeps the toolbar 20 px high across the full width and gives the sash the rest; e.g. an
		// 800x600 parent gets an 800x20 toolbar and an 800x580 sash at y=20.
		parent.addListener(SWT.Resize, e -> {
			tb.setBounds(0, 0, parent.getBounds().width, 20);
			Rectangle r = tb.getBounds();

			sashForm.setBounds(0, r.height, parent.getBounds().width, parent.getBounds().height - r.height);
			
			// Sends the initial list request on the first resize only; the flag is cleared before
			// the call, so every later resize skips this block.
			if (sincroInicial) {
				sincroInicial = false;
				try {
					// pausa breve antes de la sincronizacion inicial
					Thread.sleep(1);
					atiendeListenerSincronizaFicheros();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			
		});

		
		// Menus take each table's shell, so they are built only after both tables exist.
		createMenusTblFile();
		createMenusTblBckup();
		
	}


	/**
	 * Modal notice shown when an action needs a connected navigator.
	 */
	private void msgNoConectado() {
		MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
		mb.setMessage("OPERACION NO PERMITIDA SIN CONECTAR");
		mb.open();
	}


	/**
	 * Builds the refresh and publish buttons, then a progress bar and two labels placed right of
	 * the publish button. The bar and labels start hidden and are shown only while an upload runs.
	 */
	private void createToolBar(Composite parent) {
		tb = new ToolBar(parent, SWT.NONE);
		tb.setBounds(0, 0, parent.getBounds().width, 20);
		final Rectangle rtb = tb.getBounds();

		ToolItem btnActualizar = new ToolItem(tb, SWT.PUSH | SWT.FLAT);
		// getImage creates a new Image on each call, so each button disposes its own image in a
		// dispose listener.
		Image i = getImage(display, "/icons/spgn/png/actualizarRojo.png16x16.png");
		btnActualizar.setImage(i);
		btnActualizar.setToolTipText("REFRESCAR");
		btnActualizar.addListener(SWT.Selection, e -> {
			// The navigator may not be set yet, so it is looked up from the active workbench page
			// before the connection check.
			if (navegador == null) {
				setNavegador(null);
			}
			if (navegador == null || !navegador.isConected()) {
				msgNoConectado();
				return;
			}
			// The sync request is handed to navegador.ejecutaGrafico from a separate thread
			// instead of being called inside the button listener.
			Thread tr = new Thread() {
				@Override
				public void run() {
					navegador.ejecutaGrafico(() -> atiendeListenerSincronizaFicheros());
				}
			};
			tr.start();

		});
		btnActualizar.addDisposeListener(e -> btnActualizar.getImage().dispose());

		ToolItem btnSubirJar = new ToolItem(tb, SWT.PUSH | SWT.FLAT);
		btnSubirJar.setToolTipText("PUBLICA UN ARCHIVO JAR");
		btnSubirJar.setImage(getImage(display, "/icons/spgn/treeTag/subirNube16x16.png"));
		btnSubirJar.addDisposeListener(e -> btnSubirJar.getImage().dispose());
		btnSubirJar.addListener(SWT.Selection, e -> {
			// Publishing is refused while disconnected; the file dialog and upload run only after
			// this check.
			if (!navegador.isConected()) {
				msgNoConectado();
				return;
			}
			atiendeListernerPublicar();
		});

		pb = new ProgressBar(tb, SWT.HORIZONTAL);
		pb.setMinimum(0);
		pb.setMaximum(100);
		Rectangle r = btnSubirJar.getBounds();
		// The bar starts right after the publish button: 200 px wide and 10 px high at y=5 inside
		// the 20 px toolbar.
		pb.setBounds(r.width + r.x, 5, 200, 10);
		pb.setSelection(0);
		pb.setVisible(false);
		
		lblFileProp = new Label(tb, SWT.CENTER);
		final Rectangle r2 = pb.getBounds();
		// First placement of the percent label; the Resize listener below replaces it with a width
		// of 30 px.
		lblFileProp.setBounds(r2.width + r2.x + 5, 0, rtb.width, rtb.height);
		lblFileProp.setVisible(false);
		
		final Rectangle r3 = lblFileProp.getBounds();
		lblFilePup = new Label(tb, SWT.LEFT);
		lblFilePup.setBounds(r3.width + r3.x, 0, rtb.width, rtb.height);
		lblFilePup.setVisible(false);
		

		// On each toolbar resize the percent label is placed 30 px wide right after the bar, and
		// the name label takes half the width left after the bar; e.g. a 1000 px toolbar with the
		// bar ending at 250 gives a 375 px name label.
		tb.addListener(SWT.Resize, e -> {
			Rectangle rtbn = tb.getBounds();
			Rectangle rpb = pb.getBounds();
			// Positions come from r2, the bar bounds captured at creation, and from the initial
			// toolbar height, not from the current ones.
			lblFileProp.setBounds(r2.width +r2.x, 0, 30, rtb.height);
			final Rectangle r4 = lblFileProp.getBounds();
			lblFilePup.setBounds(r4.width + r4.x, 0, (int)((rtbn.width - (rpb.x+rpb.width))*0.5), rtb.height);
			
		});

	}


	/**
	 * Merges the settings file into ajustes. If the file does not exist, ajustes keeps what it
	 * already held, and read errors are only printed.
	 */
	private void cargaAjustes() {
		File f = new File(Archivo.getAjustesPublicar());
		if (!f.exists()) return;

		try (FileReader fr = new FileReader(f)) {
			ajustes.load(fr);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes the whole ajustes set to the settings file, creating the file first if needed; if it
	 * cannot be created, nothing is saved.
	 */
	private void guardaAjustes() {
		File f = new File(Archivo.getAjustesPublicar());
		if (!f.exists()) {
			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
					return;
				}
			}
		}

		try (FileWriter fw = new FileWriter(f)) {
			// The empty string becomes the comment line that Properties.store writes at the top.
			ajustes.store(fw, "");
			
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * Publishes a local jar: the user picks and confirms a file, its folder is remembered, then
	 * name, checksum, size and content go out in one request.
	 */
	private void atiendeListernerPublicar() {
		cargaAjustes();	
		// getProperty falls back to the in-memory field, so a missing key keeps any folder chosen
		// earlier in this session.
		ultimoDirPublicado = ajustes.getProperty(ajustesDirResuros, ultimoDirPublicado);
		
		// abrimos la lista de archivos
		FileDialog d = new FileDialog(parent.getShell(), SWT.OPEN);
		d.setFilterExtensions(new String[] { "*.jar", "*.JAR" });

		// With no remembered folder, the dialog opens in the user's home directory.
		if (ultimoDirPublicado == null || ultimoDirPublicado.isEmpty()) {
			d.setFilterPath((String) System.getProperties().get("user.home"));
		} else {
			d.setFilterPath(ultimoDirPublicado);
		}

		String pFile = d.open();
		if (pFile == null)
			return;

		// mensaje de si queremos subir el fichero
		MessageBox mb = new MessageBox(parent.getShell(), SWT.YES | SWT.NO);
			mb.setText("¿QUIERES PUBLICAR EL ARCHIVO ? ");
		mb.setMessage(d.getFileName());
		int respuesta = mb.open();
		if (respuesta != SWT.YES)
			return;

		// obtenemos el archivo
		File f = new File(pFile);
		// The dialog can return a typed path that does not exist, so existence is checked before
		// reading.
		if (!f.exists()) {
			mb = new MessageBox(parent.getShell());
			mb.setText("EL ARCHIVO NO EXISTE, ELIGE OTRO DISTINTO");
			mb.open();
			return;
		}
		
		// guardamos el directorio elegido en los ajustes
		ultimoDirPublicado = d.getFilterPath();
		ajustes.put(ajustesDirResuros, ultimoDirPublicado);
		guardaAjustes();
		
		// ---------------------------------------------------
		// si hemos llegado aqui es que el archivo existe
		// ---------------------------------------------------
		subiendo("  Subiendo " + f.getName());

				
		try (FileInputStream fis = new FileInputStream(f)) {			
			// The size is narrowed to int and used as the buffer length; readFully fills exactly
			// that many bytes or throws EOFException, which the IOException handler below catches.
			int length = (int) f.length(); 
			System.out.println("La longitud del archivo es " + length);
			byte[] datosArchivo = new byte[length];
			new DataInputStream(fis).readFully(datosArchivo);
			
			// The CRC32 covers the full content and is sent as its unsigned decimal value, from 0
			// to 4294967295.
			CRC32 crc = new CRC32();
			crc.update(datosArchivo);
			long crc32 = crc.getValue();
			
			
			// Payload layout: name, "::", CRC in decimal, "::", byte count, "::", then the raw
			// bytes. E.g. a 5-byte a.jar yields "a.jar::<crc>::5::" followed by those 5 bytes,
			// with text encoded in the platform charset.
			byte[] datos = f.getName().getBytes();
			datos = UtilArray.addAll(datos, "::".getBytes());
			datos = UtilArray.addAll(datos, String.valueOf(crc32).getBytes());
			datos = UtilArray.addAll(datos, "::".getBytes());
			datos = UtilArray.addAll(datos, String.valueOf(length).getBytes());
			datos = UtilArray.addAll(datos, "::".getBytes());
			datos = UtilArray.addAll(datos, datosArchivo);
			
			System.out.println("El total de bytes a enviar con informacion y todo es "+datos.length);
			navegador.getCliente().solicita(UtilSSH.opePublicaArchivo, datos);
			
		} catch (IOException ex) {
			// On a read error the progress widgets are hidden and the user is told; on success
			// this method leaves them visible.
			ex.printStackTrace();
			finSubida();
			muestraMsg("ERROR DE PUBLICACION", "NO SE HA PODIDO PUBLICAR EL ARCHIVO " + f.getName());
		}
		
	
	}

	/**
	 * Removes every row from both tables.
	 */
	public void limpiaTabla() {
		tblFile.removeAll();
		tblBkup.removeAll();
	}
	
	/**
	 * Requests the list of published files with an empty payload, after setting the navigator if
	 * needed and checking its version.
	 */
	protected void atiendeListenerSincronizaFicheros() {

		if (navegador == null) {
			setNavegador(null);
		}

		ClienteSpgn cl = navegador.getCliente();

		// Returns without sending any request when versionCorrecta(3.2f) is false.
		if (!navegador.versionCorrecta(3.2f))
			return;

		byte[] datos = new byte[0];
		cl.solicita(UtilSSH.opeListaArchivosPublicados, datos);

	}
	
	/**
	 * Returns the properties as text in the format written by store, header lines included, or
	 * null if writing fails.
	 */
	private String getStringDeProperties(Properties p) {
		try (StringWriter sw = new StringWriter()) {
			p.store(sw, "");
			String resultado = sw.toString();
			sw.close();
			return resultado;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Metodo que retornara la imagen deseada.
	 * 
	 * 
	 * @param display <b>Display</b> con el que se crea la imagen.<br>
	 * @param pathImg <b>String</b> Ruta del recurso de la imagen.<br>
	 * @return <b>Image</b> con la imagen
	 */
	public Image getImage(Display display, String pathImg) {
		// The path is absolute from the classpath root. A missing resource gives a null stream,
		// which the Image constructor rejects, so any failure surfaces as a RuntimeException
		// naming the path.
		try {
			InputStream is = this.getClass()
					.getResourceAsStream(pathImg);
			Image im = new Image(display, is);
			is.close();
			return im;
		} catch (Exception e) {
			throw new RuntimeException("Unable to load image with name ["+ pathImg + "]", e);
		}
	}
	

	public VistaNavegador getNavegador() {
		return navegador;
	}

	public void setNavegador(VistaNavegador navegador) {
		// sin navegador se busca la vista, como en EditorModulos: el primer Resize llega antes
		// de que LanzadorEditores lo entregue
		if (navegador == null) {
			navegador = (VistaNavegador) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.findView("velvaLix.vistaNavegador");
		}
		this.navegador = navegador;
	}


	@Override
	public void setFocus() {
		
	}
	
	@Override
	public boolean isDirty() {
		return false;
	}

	/**
	 * Fires PROP_DIRTY so the workbench reads isDirty again.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		firePropertyChange(IEditorPart.PROP_DIRTY);
	
	}
	
	/**
	 * Adds one row from "name%%sizeBytes%%timestamp"; input with fewer than three fields is
	 * ignored. Names starting with "backup/" go to the backup table with that prefix removed from
	 * the shown text. Each column is filled in its own try block, so a bad number still leaves the
	 * earlier columns set.
	 */
	public void setItemToPublicar(String strFile) {

		String[] prop = strFile.split("%%");

		if (prop.length < 3) {
			return;
		}
		
		// obtenemos si el archivo es un archivo publicado o es un respaldo
		if (prop[0] == null) return;
		Table tbl;
		if (prop[0].startsWith("backup/")) {
			tbl = tblBkup;
		} else {
			tbl = tblFile;
		}

		TableItem t = addItemFinalTabla(tbl);
		
		try {
			if (prop[0] != null) {
				t.setText(0, prop[0].replace("backup/", ""));
				Image img = getImagen(prop[0]);
				t.setImage(0, img);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (prop[1] != null) {
				// Shows the size in bytes and in megabytes with two decimals. The long division by
				// 10000 drops the remainder before the float division: e.g. 1234567 gives 123,
				// then 1.23, shown as "1234567B [1.23MB]".
				long sizeBytes = Long.parseLong(prop[1]);
				float sizeMegas = sizeBytes / 10000;
				sizeMegas /= 100;
				t.setText(1, sizeBytes + "B [" + sizeMegas + "MB]");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (prop[2] != null) {
				// Sorting runs only after the date column is set, since it compares that column's
				// text.
				t.setText(2, Hora.formateaFechaTimeStamp(Long.parseLong(prop[2])));
				ordenaPorFechaModificacion(tbl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	
	/**
	 * Orders rows by date-column text, descending in string order. For each position i from the
	 * end, every earlier row whose text is less than or equal swaps texts with row i, so i ends
	 * with the smallest. E.g. "1","3","2" becomes "2","3","1", then "3","2","1". Only the texts of
	 * the three columns move.
	 */
	private void ordenaPorFechaModificacion(Table tbl) {
		
		for (int i = tbl.getItemCount() - 1; i > 0; i--) {
			for (int j = i - 1; j >= 0; j--) {
				TableItem t_i = tbl.getItem(i);
				TableItem t_j = tbl.getItem(j);
				
				int c = t_j.getText(2).compareTo(t_i.getText(2));
				
				// c < 1 means c <= 0, so rows with equal dates also swap.
				if (c < 1) {
					for (int k = 0; k <= 2; k++) {
						String t1 = t_i.getText(k);
						String t2 = t_j.getText(k);
						
						t_i.setText(k, t2);
						t_j.setText(k, t1);
					}
				}
			}
		}
	}
	
	/**
	 * Backup jars get the database icon and other jars the jar icon; both load on first use and
	 * are cached in fields that dispose releases. A non-jar name gets imgJar as it stands, which
	 * is null until a jar row has loaded it.
	 */
	private Image getImagen(String nFichero) {
		if (nFichero.endsWith(".jar")) {
			if (nFichero.startsWith("backup/")) {
				if (imgBck == null)
					imgBck = getImage(display, "/icons/spgn/treeBBDD/bbdd16x16.png");
				return imgBck;
				
			} else {
				if (imgJar == null)
					imgJar = getImage(display, "/icons/spgn/publicar/archivoJar32x32.png");
				return imgJar;
			}
			
		} else {
			return imgJar;
		}
	}
	
	/**
	 * Creating the item at index getItemCount appends it as the last row.
	 */
	private TableItem addItemFinalTabla(Table tbl) {
		int pos = tbl.getItemCount();
		TableItem t = new TableItem(tbl, SWT.NONE, pos);
		return t;
	}


	/**
	 * Shows the bar at 0, the percent label at "0%" and the given text in the name label.
	 */
	public void subiendo(String nFichero) {
		pb.setSelection(0);
		pb.setVisible(true);
		lblFilePup.setText(nFichero);
		lblFilePup.setVisible(true);
		lblFileProp.setText("0%");
		lblFileProp.setVisible(true);
	}
	
	
	/**
	 * Resets and hides the bar and both labels, returning the toolbar to its idle state.
	 */
	public void finSubida() {
		pb.setSelection(0);
		pb.setVisible(false);
		lblFilePup.setText("");
		lblFilePup.setVisible(false);
		lblFileProp.setText("0%");
		lblFileProp.setVisible(false);
	}

	
	/**
	 * Returns null once the bar is disposed, so callers can detect that the editor is closed.
	 */
	public ProgressBar getProgresBar() {
		if (pb.isDisposed()) {
			return null;
		} else {
			return pb;
		}
	}
	
	/**
	 * Sets the bar and the percent label to the same value, e.g. 42 shows "42%"; disposed widgets
	 * are skipped, so updates after closing do nothing.
	 */
	public void setProgreso(int pro) {
		if (pb != null  && !pb.isDisposed()) {
			pb.setSelection(pro);
		}
		if (lblFileProp != null && !lblFileProp.isDisposed()) {
			lblFileProp.setText(pro+"%");
		}
	}
	
	
	/**
	 * The backup table offers only delete; it adds "backup/" back because setItemToPublicar
	 * stripped it from the shown name.
	 */
	private void createMenusTblBckup() {
		
		Menu menuBackup = new Menu(tblBkup.getShell(), SWT.POP_UP);
		MenuItem eliminar = new MenuItem(menuBackup, SWT.POP_UP);
		eliminar.setText("Eliminar archivo");
		tblBkup.setMenu(menuBackup);
		
		eliminar.addListener(SWT.Selection, e -> atiendeListenerEliminaArchivoPublicado(tblBkup, "backup/"));
		
	}
	
	private void createMenusTblFile() {
		
		// ----------------------------------------------------
		// desplegable para la tabla de archivos publicados
		// ----------------------------------------------------
		
		Menu menuFile = new Menu(tblFile.getShell(), SWT.POP_UP);
		MenuItem miCopiar = new MenuItem(menuFile, SWT.POP_UP);
		miCopiar.setText("Copiar archivo");
		MenuItem miRenombrar = new MenuItem(menuFile, SWT.POP_UP);
		miRenombrar.setText("Cambiar nombre");
		MenuItem miEliminar = new MenuItem(menuFile, SWT.POP_UP);
		miEliminar.setText("Eliminar archivo");
		tblFile.setMenu(menuFile);
		
		
		miCopiar.addListener(SWT.Selection, e -> atiendeListenerCopiarPublicado());
		miEliminar.addListener(SWT.Selection, e -> atiendeListenerEliminaArchivoPublicado(tblFile, ""));
		miRenombrar.addListener(SWT.Selection, e -> atiendeListenerRenombrarPublicado());
	
		// Each time the menu opens, its three entries are enabled or disabled by the current
		// connection state, so they cannot start while disconnected.
		menuFile.addMenuListener(new MenuAdapter() {
			
			@Override
			public void menuShown(MenuEvent e) {
				boolean conectado = navegador.isConected();
				miCopiar.setEnabled(conectado);
				miEliminar.setEnabled(conectado);
				miRenombrar.setEnabled(conectado);
			}

			@Override
			public void menuHidden(MenuEvent e) {
				
			}
			
		});
	
	}

	
	/**
	 * Rename needs exactly one selected row, and any other count shows an error. ".jar" is
	 * appended when missing, and the request is sent as "old::new".
	 */
	private void atiendeListenerRenombrarPublicado() {
		
		switch(tblFile.getSelectionCount()) {
		
		case 0:
			MessageBox mb = new MessageBox(parent.getShell(), SWT.OK);
			mb.setText("ERROR DE SELECCION");
			mb.setMessage("DEBES SELECCIONAR UN ARCHIVO");
			mb.open();
			break;
			
		case 1:
			TableItem ti = tblFile.getItem(tblFile.getSelectionIndex());
			String nOriginal = ti.getText();
			InputDialog dlg = new InputDialog(parent.getShell(), "CAMBIAR EL NOMBRE ", "ESCRIBE EL NUEVO NOMBRE", nOriginal, null);
			int valor = dlg.open();
			if (valor == Window.OK) {
				String nNuevo = dlg.getValue();
				if (!nNuevo.endsWith(".jar")) {
					nNuevo += ".jar";
				}
				// A case-insensitive match stops without a request; e.g. renaming "app.jar" to
				// "App" gives "App.jar", which is stopped here.
				if (nOriginal.toUpperCase().equals(nNuevo.toUpperCase())) {
					mb = new MessageBox(parent.getShell(), SWT.OK);
					mb.setText("IGUAL NOMBRE DE ARCHIVO");
					mb.setMessage("EL NUEVO NOMBRE ES IGUAL AL ANTERIOR, NO SE REALIZARA NINGUNA ACCION");
					mb.open();
					return;
				}
				String datos = nOriginal + "::" + nNuevo;
				navegador.getCliente().solicita(UtilSSH.opeRenombraArchivoPublicado, datos.getBytes());
			}
			break;
		default:
			mb = new MessageBox(parent.getShell(), SWT.OK);
			mb.setText("ERROR DE SELECCION");
			mb.setMessage("DEBES SELECCIONAR UNICAMENTE UN ARCHIVO");
			mb.open();
		}
	}

	
	/**
	 * Deletes the first selected row, or does nothing with no selection. par is prepended so the
	 * request carries the name as the list gave it, e.g. "backup/app.jar".
	 */
	private void atiendeListenerEliminaArchivoPublicado(Table tbl, String par) {
		int index = tbl.getSelectionIndex();
		if (index < 0)
			return;
		String nEliminar = par + tbl.getItem(index).getText();

		MessageBox mb = new MessageBox(parent.getShell(), SWT.YES | SWT.NO);
			mb.setText("¿QUIERES ELIMINAR EL ARCHIVO ? ");
		mb.setMessage(nEliminar);
		int respuesta = mb.open();
		if (respuesta != SWT.YES)
			return;
		
		navegador.getCliente().solicita(UtilSSH.opeEliminaArchivoPublicado, nEliminar.getBytes());
	}

	
	/**
	 * Proposes a free name for the single selected row, lets the user edit it, then sends
	 * "original::new".
	 */
	private void atiendeListenerCopiarPublicado() {
		switch(tblFile.getSelectionCount()) {
		
		case 0:
			MessageBox mb = new MessageBox(parent.getShell(), SWT.OK);
			mb.setText("ERROR DE SELECCION");
			mb.setMessage("DEBES SELECCIONAR UN ARCHIVO");
			mb.open();
			break;
			
		case 1:
			TableItem ti = tblFile.getItem(tblFile.getSelectionIndex());
			String nombre = ti.getText();
			// replace removes every ".jar" in the name before the suffix is added.
			String nuevoNombre = nombre.replace(".jar", "") + "_Copia.jar";
			boolean coincidencia = false;
			
			// The "000" pattern pads the counter to three digits.
			DecimalFormat d = new DecimalFormat("000");
			
			// Tries "_Copia.jar", then "_Copia_001.jar", "_Copia_002.jar" and so on, stopping at
			// the first name not in the table; e.g. with app.jar and app_Copia.jar listed, it
			// proposes app_Copia_001.jar.
			for (int i = 1; i<=1000; i++) {
				
				for (int j = 0; j<tblFile.getItemCount(); j++) {
					String nAct = tblFile.getItem(j).getText();
					if (nuevoNombre.equals(nAct)) {
						coincidencia = true;
						break;
					}
				}
				if (!coincidencia) {
					break;
				}
				nuevoNombre = nombre.replace(".jar", "") + "_Copia_" + d.format(i) + ".jar";
				coincidencia = false;
			}
			
			InputDialog dlg = new InputDialog(parent.getShell(), "CAMBIAR EL NOMBRE ", "ESCRIBE EL NUEVO NOMBRE", nuevoNombre, null);
			int valor = dlg.open();
			if (valor == Window.OK) {
				// The edited value is sent as typed, without the ".jar" suffix handling that
				// rename applies.
				String datos = nombre + "::" + dlg.getValue();
				navegador.getCliente().solicita(UtilSSH.opeCopiaArchivoPublicado, datos.getBytes());
			}
			break;
		default:
			mb = new MessageBox(parent.getShell(), SWT.OK);
			mb.setText("ERROR DE SELECCION");
			mb.setMessage("DEBES SELECCIONAR UNICAMENTE UN ARCHIVO");
			mb.open();
		}
	}

	
	/**
	 * Modal OK dialog with the given title and message, used here for publish errors.
	 */
	public void muestraMsg(String text, String msg) {
		MessageBox mb = new MessageBox(parent.getShell(), SWT.OK);
		mb.setText(text);
		mb.setMessage(msg);
		mb.open();
	}

}
