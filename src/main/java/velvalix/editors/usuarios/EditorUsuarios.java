/*
 * Eclipse editor that shows the users of a remote server in a table and talks to it through the
 * client of the VistaNavegador set with setNavegador. Refresh sends a list request and clears the
 * table, and the replies are expected to arrive as Properties passed to setItemtoUSR, which fills
 * one row per user. Save turns every row whose cells match the listener's patterns into a single
 * text payload for the create/modify operation, and Delete sends the selected user's name.
 * Passwords are shown masked while the real value travels in each row's item data. The workbench
 * save methods do nothing; pending changes are signalled through setDirtyUsr.
 */
package velvalix.editors.usuarios;

import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

import velvalix.colores.Colores;
import velvalix.view.VistaNavegador;
import spgn.pgn.opc.tag.serverssh.UtilSSH;

public class EditorUsuarios extends EditorPart {

	/**
	 * Kept so message boxes can use its shell.
	 */
	private Composite parent;
	/**
	 * Null until setNavegador is called; both toolbar buttons refuse to act without it or without
	 * a connection.
	 */
	private VistaNavegador navegador;
	private Display display;
	private Composite compInf;
	private Table tblUsr;
	private ToolBar tbUsr;
	/**
	 * Supplies the per-column patterns that listenerModificaUsr checks before sending a row.
	 */
	private ListenerTablaUsuarios ltUsr;

	Label LblAyuUsu;
	private ToolItem btnSaveUsr;
	private ToolItem btnActUsr;

	/**
	 * Item-data keys: keyClave holds the real password of a row and keyVerClave whether it is
	 * shown.
	 */
	static String keyClave = "clave";
	static String keyVerClave = "verClave";
	static boolean verClaveSi = true;
	static boolean verClaveNo = false;
	
	/**
	 * Only stored through setUsrModificado.
	 */
	boolean usrModificado = false;

	/**
	 * Property names exchanged with the server, in the same index order as the table columns and
	 * tooltips; index 1 is the password and index 5 the protected flag.
	 */
	final String[] headerProp = { "USUARIO", "CLAVE", "COMENTARIO", "NIVEL", "MINUTOS", "PROTEGIDO", "FEULMOD"};
	final String[] headerUsr = { "USR", "CLAVE", "DESC", "NIVEL", "MIN.", "PROTEGIDO", "FEULMOD"};
	final String[] tooltipsUsr = { "NOMBRE DEL USUARIO", "CLAVE DEL USUARIO", "DESCRIPCION",
			"NIVEL DE ACCESO DEL USUARIO", "MINUTOS QUE PERMANECERA LOGADO ANTES DE DESCONECTAR", "PROTEGIDO","ULTIMA VEZ QUE SE MODIFICO"};
	/**
	 * Only index 1 is used, as the masked text shown in the password cell.
	 */
	static String[] valoresDefectoUsr = { "", "******", "", "", "", "","" };

	private Image imagenActualizar;
	private Image imagenGuardar;
	private Image imagenActiva;

	/**
	 * The table needs the toolbar's help label for its column listeners, so the toolbar is built
	 * first; the row listener needs the table, so it is added last.
	 */
	public void createPartControl(Composite parent) {
		this.parent = parent;
		parent.setLayout(new FillLayout(SWT.VERTICAL));
		display = parent.getDisplay();
		compInf = new Composite(parent, SWT.NONE);
		createToolBarInf(compInf);
		createTablaInf(compInf);
		// Places the 30-pixel toolbar at the top and the table from y=25; a 400-pixel-high area
		// gives a table 370 pixels high.
		compInf.addListener(SWT.Resize, e -> {
			tblUsr.setBounds(0, 25, compInf.getBounds().width, compInf.getBounds().height-30);
			tbUsr.setBounds(0, 0, compInf.getBounds().width, 30);
		});
		
		// Starts with one empty row, which setItemtoUSR reuses and borraTablaUsr keeps.
		addItemFinalTablaUsr();
		addListenerTabla();
	}

	private void addListenerTabla() {
		ltUsr= new ListenerTablaUsuarios(tblUsr,this);
		tblUsr.addListener(SWT.MouseDown, ltUsr);
		
	}

	/**
	 * The refresh image may already be gone through the button's dispose listener, hence the
	 * isDisposed checks.
	 */
	@Override
	public void dispose() {
		if (imagenActualizar != null && !imagenActualizar.isDisposed())
			imagenActualizar.dispose();
		if (imagenGuardar != null && !imagenGuardar.isDisposed())
			imagenGuardar.dispose();
		if (imagenActiva != null && !imagenActiva.isDisposed())
			imagenActiva.dispose();
	}

	private void createTablaInf(Composite compInf) {
		tblUsr = new Table(compInf, SWT.BORDER);
		tblUsr.setHeaderVisible(true);
		tblUsr.setHeaderBackground(Colores.cAzulOlombino);
		tblUsr.setHeaderForeground(Colores.cNaranja);
		tblUsr.setLinesVisible(true);

		for (int i = 0; i < headerUsr.length; i++) {
			TableColumn t = new TableColumn(tblUsr, SWT.NONE);
			t.setText(headerUsr[i]);
			t.setToolTipText(tooltipsUsr[i]);
			// Clicking a column header shows that column's tooltip in the help label.
			t.addListener(SWT.Selection, event -> {
				LblAyuUsu.setText(t.getToolTipText());
			});
			switch (i) {
			case 0:
				t.setWidth(100);
				break;
			case 1:
				t.setWidth(100);
				break;
			case 2:
				t.setWidth(200);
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
			case 6:
				t.setWidth(150);
				break;
			}
		}
		tblUsr.redraw();
		createMenusTblUsr();
	}
	
	private void createMenusTblUsr() {
		Menu menuUsr = new Menu(tblUsr.getShell(), SWT.POP_UP);

		MenuItem miNvaFl = new MenuItem(menuUsr, SWT.PUSH);
		miNvaFl.setText("Nueva Fila");

		MenuItem miDel = new MenuItem(menuUsr, SWT.PUSH);
		miDel.setText("Eliminar");

		tblUsr.setMenu(menuUsr);

		miNvaFl.addListener(SWT.Selection, e -> {
			addItemFinalTablaUsr();
		});
		
		miDel.addListener(SWT.Selection, e -> {
			listenerEliminaUsr();
		});
	}

	
	/**
	 * Needs a selected row with a non-blank name in column 0 and a confirmed dialog, then sends
	 * the name's bytes with the delete operation and clears the table.
	 */
	private void listenerEliminaUsr() {
		int fila = tblUsr.getSelectionIndex();
		if(fila<0) {
			msgCualquiera("DEBES SELECCIONAR UN USUARIO PARA ELIMINARLO");
			return;
		}
		TableItem ti = tblUsr.getItem(fila);
		String nombre = ti.getText(0);
		if(nombre==null || nombre.isEmpty() || nombre.isBlank()) {
			msgCualquiera("USUARIO NO VALIDO PARA ELIMINAR");
			return;
		}
		MessageBox ms = new MessageBox(parent.getShell(), SWT.OK | SWT.CANCEL);
		ms.setMessage("QUIERES ELIMINAR EL USUARIO "+nombre);
		if(ms.open()!=SWT.OK)
			return;
		navegador.getCliente().solicita(UtilSSH.opeBorraUsuario,nombre.getBytes());
		borraTablaUsr();
	}

	/**
	 * Enables Save and paints the toolbar yellow while changes are pending, white otherwise.
	 */
	public void setDirtyUsr(boolean b) {
		btnSaveUsr.setEnabled(b);
		if (b) {
			tbUsr.setBackground(Colores.cAmarilloPeligro);
		} else {
			tbUsr.setBackground(Colores.cBlanco);
		}
	}

	TableItem addItemFinalTablaUsr() {
		int pos = tblUsr.getItemCount();
		TableItem ti = new TableItem(tblUsr, SWT.NONE, pos);
		return ti;
	}

	private void createToolBarInf(Composite parent) {
		tbUsr = new ToolBar(parent, SWT.BORDER);
		tbUsr.setLayout(new FillLayout());
		tbUsr.setBackground(Colores.cBlanco);
		btnActUsr = new ToolItem(tbUsr, SWT.PUSH | SWT.FLAT);
		if (imagenActualizar == null)
			imagenActualizar = getImage(display, "/icons/spgn/png/actualizarRojo.png16x16.png");
		btnActUsr.setToolTipText("REFRESCAR");
		btnActUsr.setImage(imagenActualizar);
		btnActUsr.addListener(SWT.Selection, e -> {
			if (getNavegador() == null)
				setNavegador(null);
			// Without a connected navegador only a warning is shown.
			if (navegador == null || !navegador.isConected()) {
				msgNoConectado();
				return;
			}
			atiendeListenerSincroUsr();
		});
		
		btnSaveUsr = new ToolItem(tbUsr, SWT.PUSH | SWT.FLAT);
		if (imagenGuardar == null)
			imagenGuardar = getImage(display, "/icons/spgn/informatica/diskete16x16.png");
		btnSaveUsr.setToolTipText("GUARDAR EN SCADA");
		btnSaveUsr.setImage(imagenGuardar);
		btnSaveUsr.addListener(SWT.Selection, e -> {
			if (getNavegador() == null)
				setNavegador(null);
			if (navegador == null || !navegador.isConected()) {
				msgNoConectado();
				return;
			}
			doSaveUsr();
		});
		// Save stays disabled until setDirtyUsr(true) is called.
		btnSaveUsr.setEnabled(false);

		Composite labelContainer = new Composite(tbUsr, SWT.NONE);
		labelContainer.setLayout(new GridLayout(1, false));
		LblAyuUsu = new Label(labelContainer, SWT.FLAT);
		LblAyuUsu.setText("Ayuda de USUARIOS");
		LblAyuUsu.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

		// A separator item hosts the label container so the help text sits in the toolbar, 1000
		// pixels wide.
		ToolItem labelItem = new ToolItem(tbUsr, SWT.SEPARATOR);
		labelItem.setControl(labelContainer);
		labelItem.setWidth(1000);

		// The refresh image is disposed together with its button.
		btnActUsr.addDisposeListener(e -> btnActUsr.getImage().dispose());

		tbUsr.pack();

	}
	
	
	/**
	 * A row "ana", password data "x", "d", "1", "5", "si" becomes
	 * "USUARIO=ana%%CLAVE=x%%COMENTARIO=d%%NIVEL=1%%MINUTOS=5%%PROTEGIDO=1"; rows are joined with
	 * "::" and the last column is never sent.
	 */
	private void listenerModificaUsr() {
		String stFinal = "";
		for (int fila = 0; fila < tblUsr.getItemCount(); fila++) {
			TableItem ti = tblUsr.getItem(fila);
			boolean bFila = true;
			String stFila = "";
			for (int col = 0; col < headerUsr.length - 1; col++) {
				String valor = ti.getText(col);
				// A cell that fails its pattern drops the whole row; column 1 is checked on its
				// displayed text.
				if (!valor.matches(ltUsr.patrones[col])) {
					bFila = false;
					break;
				}
				if (!stFila.isBlank() && !stFila.isEmpty())
					stFila += "%%";
				switch (col)
				{
				case 1:					
					// The password is sent from the row's item data, not from the masked cell
					// text.
					String vClave = (String)ti.getData(keyClave);
					stFila += headerProp[col] + "=" +vClave;
					break;
				case 5:
					if(valor.equals("si"))
						stFila += headerProp[col] + "=" + "1";
					else
						stFila += headerProp[col] + "=" + "0";
						
					break;
				default:
					stFila += headerProp[col] + "=" + valor;
					break;
				}
			}

			if (bFila) {
				if (!stFinal.isBlank() && !stFinal.isEmpty())
					stFinal += "::";
				stFinal += stFila;
			}

		}
		// Sent even when no row passed, with an empty payload, and the table is then cleared.
		navegador.getCliente().solicita(UtilSSH.opeCreaModificaUsuario,stFinal.getBytes());
		borraTablaUsr();
	}
	
	public void setUsrModificado(boolean usrModificado) {
		this.usrModificado = usrModificado;
	}

	public void doSaveUsr() {
		listenerModificaUsr();
		
	}

	public void setNavegador(VistaNavegador navegador) {
		this.navegador = navegador;
	}

	private void atiendeListenerSincroUsr() {
		// Only the request is sent here; the rows come back later through setItemtoUSR.
		navegador.getCliente().solicita(UtilSSH.opeListaUsuarios, null);
		borraTablaUsr();
	}

	/**
	 * Leaves one row with all cells blanked; data stored on that item with setData stays on it.
	 */
	private void borraTablaUsr() {
		while (tblUsr.getItemCount() > 1)
			tblUsr.remove(tblUsr.getItemCount() - 1);
		if (tblUsr.getItemCount() == 1) {
			TableItem t = tblUsr.getItem(0);
			if (t == null)
				return;
			for (int i = 0; i < headerUsr.length; i++)
				t.setText(i, "");
		}
	}

	// ---------------------------------------------------------------------------------------
	// -- LISTO UN USUARIO PARA RELLENAR LA TABLA
	// ---------------------------------------------------------------------------------------

	public void setItemtoUSR(Properties p) {
		// Ignores properties without USUARIO and the user named "defecto"; otherwise writes into
		// the last row if its first cell is empty, or into a new row.
		String nombre = p.getProperty("USUARIO");
		if (nombre == null) {
			return;
		}
		if (nombre.equals("defecto"))
			return;
		try {
			TableItem t = getUltimaFila(tblUsr);
			// Reutiliza la ultima fila si esta vacia
			if (t == null || t.getText() != null && !t.getText().isBlank() && !t.getText().isEmpty())
				t = addItemFinalTablaUsr();
			t.setData(false);

			for (int i = 0; i < headerProp.length; i++) {
				String prop = headerProp[i];
				String valor = (String) p.get(prop);
				if (valor != null) {
					switch (i) 
					{
					// The cell shows the mask while the real password and a hidden-state flag are
					// stored on the item.
					case 1:
						t.setText(1, valoresDefectoUsr[i]);
						t.setData(keyClave,valor);
						t.setData(keyVerClave, verClaveNo);
						break;
					// The server's "1" is shown as "si" and any other value as "no", the reverse
					// of what listenerModificaUsr sends.
					case 5:
						if(valor.equals("1"))
							t.setText(i, "si");
						else
							t.setText(i, "no");
						break;
					default:
						t.setText(i, valor);
						break;
					}

				}
			} // for
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for an empty table.
	 */
	private TableItem getUltimaFila(Table tbl) {
		int nItem = tbl.getItemCount();
		if (nItem == 0)
			return null;
		return tbl.getItem(nItem - 1);
	}
	
	private void msgNoConectado() {
		MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
		mb.setMessage("OPERACION NO PERMITIDA SIN CONECTAR");
		mb.open();
	}

	private void msgCualquiera(String msg) {
		MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
		mb.setMessage(msg);
		mb.open();
	}
	// --
	// ---------------------------------------------------------------------------------------
	// -- Carga una imagen de los recursos del proyecto
	// --
	// ---------------------------------------------------------------------------------------

	public Image getImage(Display display, String pathImg) {
		// Loads a classpath resource into an SWT image owned by the caller; any failure, including
		// a missing resource, becomes a RuntimeException naming the path.
		try {

			InputStream is = getClass().getResourceAsStream(pathImg);
			Image im = new Image(display, is);
			is.close();
			return im;
		} catch (Exception e) {
			throw new RuntimeException("Unable to load image with name [" + pathImg + "]", e);
		}
	}

	// ---------------------------------------------------------------------------------------
	// -- GETTERS
	// --
	// ---------------------------------------------------------------------------------------

	private VistaNavegador getNavegador() {
		return this.navegador;
	}

	/**
	 * Workbench saving does nothing and isDirty is always false, so saving happens only through
	 * the toolbar button.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	/**
	 * Accepts any input and only stores the site and input.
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

	@Override
	public void setFocus() {
	}

}
