/*
 * Eclipse editor that lists a remote server's log files in a table and shows the lines of a chosen
 * log in a read-only text area below it. The refresh button asks the navigator's client to list
 * the log files, and the table's pop-up menu sends view, download or clear requests for the
 * selected file's name. Replies come back through the public methods: setItemToPublicar adds one
 * row per file and re-sorts the table, setLineasLog replaces the text, and limpiaTabla empties the
 * table. The table menu reads navegador with no null check, so setNavegador must be called before
 * that menu opens.
 */
package velvalix.editors.log;

import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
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
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

import spgn.pgn.opc.tag.serverssh.ClienteSpgn;
import spgn.pgn.opc.tag.serverssh.UtilSSH;

import velvalix.colores.Colores;
import velvalix.utilidades.Hora;
import velvalix.view.VistaNavegador;

public class EditorLog extends EditorPart {
	/**
	 * Source of the connection state and of the client that sends every request.
	 */
	VistaNavegador navegador;
	Composite parent;
	Display display;
	Table tblFile;
	ToolBar tb;
	private ProgressBar pb;
	private Label lblFilePup;
	private Label lblFileProp;
	private Image imgActualiza;
	private Image imgBlock;
	private StyledText txtContenido;

	String[] header = { "nombre", "dimension", "ultima escritura" };
	String[] headerBckup = { "Archivo Respaldo", "dimension", "fecha creacion" };

	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		// With a null layout nothing is placed automatically, so the resize listener below keeps
		// the toolbar 20 px tall at the top and the sash filling the rest.
		parent.setLayout(null);
		display = parent.getDisplay();

		createToolBar(parent);

		SashForm sashForm = new SashForm(parent, SWT.VERTICAL);

		tblFile = new Table(sashForm, SWT.FULL_SELECTION | SWT.BORDER);
		tblFile.setHeaderVisible(true);
		tblFile.setHeaderBackground(Colores.cGris03);
		tblFile.setHeaderForeground(Colores.cBlanco);

		txtContenido = new StyledText(sashForm, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		txtContenido.setEditable(false);
		txtContenido.setText("El contenido se escribe aqui");
		
		Menu menu = new Menu(txtContenido.getShell(), SWT.POP_UP);
		MenuItem copyItem = new MenuItem(menu, SWT.PUSH);
		copyItem.setText("Copiar");
		copyItem.addListener(SWT.Selection, event -> txtContenido.copy());
		txtContenido.setMenu(menu);
		
		// Widths are chosen by column index: 300, 200 and 500 px for the name, size and date
		// columns.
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
		// Each time the parent is resized, the toolbar and the sash are placed again.
		tblFile.redraw();

		parent.addListener(SWT.Resize, e -> {
			tb.setBounds(0, 0, parent.getBounds().width, 20);
			Rectangle r = tb.getBounds();
			sashForm.setBounds(0, r.height, parent.getBounds().width, parent.getBounds().height - r.height);
		});

		createMenusTblFile();
	}

	public void dispose() {
		if (imgActualiza != null && !imgActualiza.isDisposed())
			imgActualiza.dispose();
		if (imgBlock != null && !imgBlock.isDisposed())
			imgBlock.dispose();
		super.dispose();
	}

	private void createMenusTblFile() {
		Menu menuFile = new Menu(tblFile.getShell(), SWT.POP_UP);
		MenuItem miVer = new MenuItem(menuFile, SWT.PUSH);
		miVer.setText("Ver");
		MenuItem miDescargar = new MenuItem(menuFile, SWT.PUSH);
		miDescargar.setText("Descargar");
		MenuItem miLimpia = new MenuItem(menuFile, SWT.PUSH);
		miLimpia.setText("Limpiar");
		tblFile.setMenu(menuFile);

		miVer.addListener(SWT.Selection, e -> atiendeListenerVerLineas());
		miDescargar.addListener(SWT.Selection, e -> atiendeListenerDescargaLog());
		miLimpia.addListener(SWT.Selection, e -> atiendeListenerLimpiaLog());

		// Each time the menu opens, its three items are enabled or disabled from the current
		// connection state.
		menuFile.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				boolean conectado = navegador.isConected();
				miVer.setEnabled(conectado);
				miDescargar.setEnabled(conectado);
				miLimpia.setEnabled(conectado);
			}

			public void menuHidden(MenuEvent e) {
			}
		});
	}

	private void atiendeListenerLimpiaLog() {
		// Only the first selected row's name column is sent, encoded with the platform's default
		// charset. With no selection, nothing is sent.
		navegador.ejecutaGrafico(() -> {
			TableItem[] ti = tblFile.getSelection();
			if (ti.length <= 0)
				return;
			String nFile=ti[0].getText(0);
			navegador.getCliente().solicita(UtilSSH.opeLimpiaArchivosLog, nFile.getBytes());
		});
	}

	private void atiendeListenerDescargaLog() {
		navegador.ejecutaGrafico(() -> {
			TableItem[] ti = tblFile.getSelection();
			if (ti.length <= 0)
				return;
			String nFile=ti[0].getText(0);
			navegador.getCliente().solicita(UtilSSH.opeDescargaArchivosLog, nFile.getBytes());
		});
	}

	private void atiendeListenerVerLineas() {
		navegador.ejecutaGrafico(() -> {
			TableItem[] ti = tblFile.getSelection();
			if (ti.length <= 0)
				return;
			String nFile=ti[0].getText(0);
			// fichero::numero de lineas a ver
			String datos=nFile+"::"+20;
			navegador.getCliente().solicita(UtilSSH.opeLineasLog, datos.getBytes());
		});
	}

	private void msgNoConectado() {
		MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
		mb.setMessage("OPERACION NO PERMITIDA SIN CONECTAR");
		mb.open();
	}

	public Image getImage(String pathImg) {
		try {
			// Loads a classpath resource, and the caller owns the returned Image. Any failure,
			// including a missing resource, is rethrown as a RuntimeException.
			InputStream is = this.getClass().getResourceAsStream(pathImg);
			Image im = new Image(display, is);
			is.close();
			return im;
		} catch (Exception e) {
			throw new RuntimeException("Unable to load image with name [" + pathImg + "]", e);
		}
	}

	private void createToolBar(Composite parent) {
		tb = new ToolBar(parent, 0);
		tb.setBounds(0, 0, parent.getBounds().width, 20);
		Rectangle rtb = tb.getBounds();

		ToolItem btnActualizar = new ToolItem(tb, SWT.PUSH | SWT.FLAT);
		imgActualiza = getImage("/icons/spgn/png/actualizarRojo.png16x16.png");
		btnActualizar.setImage(imgActualiza);
		btnActualizar.setToolTipText("REFRESCAR");
		btnActualizar.addListener(SWT.Selection, e -> {
			// setNavegador(null) leaves a null field null, so the next check shows the
			// not-connected message.
			if (navegador == null)
				setNavegador(null);
			if (navegador == null || !navegador.isConected()) {
				msgNoConectado();
				return;
			}

			// Each click starts a new thread, which passes the list request to ejecutaGrafico.
			Thread tr = new Thread() {
				public void run() {
					navegador.ejecutaGrafico(() -> {
						atiendeListenerSincronizaFicheros();
					});
				}
			};
			tr.start();
		});
		// The refresh icon is disposed with its button. dispose() checks isDisposed first, so the
		// image is not disposed twice.
		btnActualizar.addDisposeListener(e -> btnActualizar.getImage().dispose());

		pb = new ProgressBar(tb, SWT.HORIZONTAL);
		pb.setMinimum(0);
		pb.setMaximum(100);
		Rectangle r = btnActualizar.getBounds();
		// The hidden progress bar sits just right of the button, 200 px wide and 10 px tall, 5 px
		// from the top.
		pb.setBounds(r.width + r.x, 5, 200, 10);
		pb.setSelection(0);
		pb.setVisible(false);

		lblFileProp = new Label(tb, SWT.CENTER);
		Rectangle r2 = pb.getBounds();
		lblFileProp.setBounds(r2.width + r2.x + 5, 0, rtb.width, rtb.height);
		lblFileProp.setVisible(false);

		Rectangle r3 = lblFileProp.getBounds();
		lblFilePup = new Label(tb, SWT.LEFT);
		lblFilePup.setBounds(r3.width + r3.x, 0, rtb.width, rtb.height);
		lblFilePup.setVisible(false);

		// On resize the percentage label becomes 30 px wide after the bar, and the file label
		// takes half the width to the right of the bar. For example, an 800 px toolbar with the
		// bar ending at 230 gives (800-230)*0.5 = 285 px.
		tb.addListener(SWT.Resize, e -> {
			Rectangle rtbn = tb.getBounds();
			Rectangle rpb = pb.getBounds();
			lblFileProp.setBounds(r2.width + r2.x, 0, 30, rtb.height);
			Rectangle r4 = lblFileProp.getBounds();
			lblFilePup.setBounds(r4.width + r4.x, 0, (int) ((rtbn.width - (rpb.x + rpb.width)) * 0.5), rtb.height);
		});
	}

	protected void atiendeListenerSincronizaFicheros() {
		if (navegador == null)
			setNavegador(null);
		ClienteSpgn cl = navegador.getCliente();
		// The request is only sent if versionCorrecta(3.2f) returns true. The list request carries
		// an empty payload.
		if (!navegador.versionCorrecta(3.2f))
			return;
		byte[] datos = new byte[0];
		cl.solicita(UtilSSH.opeListaArchivosLog, datos);
	}

	/**
	 * Resets the progress widgets to 0 and hides them, clearing the file label.
	 */
	public void finSubida() {
		pb.setSelection(0);
		pb.setVisible(false);
		lblFilePup.setText("");
		lblFilePup.setVisible(false);
		lblFileProp.setText("0%");
		lblFileProp.setVisible(false);
	}

	public void limpiaTabla() {
		tblFile.removeAll();

	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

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

	@Override
	public void setFocus() {
	}

	public void setNavegador(VistaNavegador vistaNavegador) {
		this.navegador = vistaNavegador;
	}

	private TableItem addItemFinalTabla(Table tbl) {
		// Using the current item count as the index appends the row at the bottom.
		int pos = tbl.getItemCount();
		TableItem t = new TableItem(tbl, SWT.NONE, pos);
		return t;
	}

	private Image getImagen(String nFichero) {
		// The file name is not used: every row gets the same image, loaded once and disposed in
		// dispose().
		if (imgBlock == null)
			imgBlock = getImage("/icons/spgn/png/block16x16.png");
		return imgBlock;
	}

	/**
	 * Same loading as getImage(String), but on the given Display instead of the editor's.
	 */
	public Image getImage(Display display, String pathImg) {
		try {
			InputStream is = this.getClass().getResourceAsStream(pathImg);
			Image im = new Image(display, is);
			is.close();
			return im;
		} catch (Exception e) {
			throw new RuntimeException("Unable to load image with name [" + pathImg + "]", e);
		}
	}
	
	// strFile: nombre%%tamano en bytes%%marca de tiempo
	public void setItemToPublicar(String strFile) {
		// A string with fewer than three "%%" parts adds no row.
		String[] prop = strFile.split("%%");

		Table tbl=tblFile;
		if(prop.length>=3) {
			TableItem t = addItemFinalTabla(tbl);
			// Each column is parsed in its own try block, so a bad size or date still leaves the
			// other columns filled.
			try {
				if (prop[0] != null) {
					t.setText(0, prop[0]);
					Image img = getImagen(prop[0]);
					t.setImage(0, img);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	
			try {
				if (prop[1] != null) {
					long sizeBytes = Long.parseLong(prop[1]);
					// Integer division drops everything below hundredths of a megabyte (10^6
					// bytes). For example, 1234567 / 10000 = 123, and 123 / 100f gives "1234567B
					// [1.23MB]".
					float sizeMegas = (sizeBytes / 10000) / 100f;
					t.setText(1, sizeBytes + "B [" + sizeMegas + "MB]");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	
			try {
				if (prop[2] != null) {
					t.setText(2, Hora.formateaFechaTimeStamp(Long.parseLong(prop[2])));
					// The whole table is re-sorted after every row is added.
					ordenaPorFechaModificacion(tbl);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Ordena por el texto de la columna de fecha intercambiando los textos de las filas
	private void ordenaPorFechaModificacion(Table tbl) {
		// Compares the formatted date texts as strings. The result follows Hora's text format, not
		// the numeric timestamps.
		for (int i = tbl.getItemCount() - 1; i > 0; i--) {
			for (int j = i - 1; j >= 0; j--) {
				TableItem t_i = tbl.getItem(i);
				TableItem t_j = tbl.getItem(j);
				int c = t_j.getText(2).compareTo(t_i.getText(2));
				// The rows swap when the upper text is less than or equal to the lower one, equal
				// texts included. Each pass leaves the smallest remaining text at row i, so the
				// table ends in descending string order. Only the text of columns 0 to 2 moves;
				// the row images stay in place.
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

	public void setLineasLog(String msg) {
		// Replaces the whole content with the received log lines.
		txtContenido.setText(msg);
	}
}
