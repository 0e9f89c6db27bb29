/*
 * Shows a remote system's devices as an Eclipse editor: a two-column tree whose root "Red" holds
 * one item per device, and each device has one child row per visible property.
 * setItemToDispositivo builds or refreshes a device item from a Properties object and keeps that
 * object in propDispositivos. In-place editors on the Valor column write each change both to the
 * row and to that same Properties object, and mark the device as changed. Toolbar buttons and a
 * context menu send list, create, rename, modify, delete and reload-connector requests through the
 * navigator's ClienteSpgn, and every request disables the tree through setEnableControl(false).
 * Images are loaded into fields on first use and released in dispose().
 */
package velvalix.editors.dispositivos;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

import spgn.pgn.opc.tag.serverssh.ClienteSpgn;
import spgn.pgn.opc.tag.serverssh.UtilSSH;
import spgn.pgn.util.csv.TagCSV;

import velvalix.colores.Colores;
import velvalix.dialogos.DialogoConectores;
import velvalix.view.VistaNavegador;

public class EditorDispositivos extends EditorPart
{
	private Composite parent;
	/**
	 * Source of the connection state and of the ClienteSpgn used for every request; it is assigned
	 * only through setNavegador and must be set before the context menu opens or a request is
	 * sent, since those paths call it directly.
	 */
	VistaNavegador navegador;
	
	private Display display;
	private Composite compGen;

	private Tree treeRed;
	
	private Image imgDir;
	private Image imgPlcAviso;
	private Image imgPlcDes;
	private Image imgPlc;
	private Image imgInterrogante;

	private Image imagenActualizar;
	private Image imagenRecargar;
	private Image imgOjo;
	private Image imgLapiz;
	private Image imgDistinto;

	/**
	 * Last Properties received for each device name. The tree editors change these objects in
	 * place and the save and rename actions serialize them, so a row and its map entry stay in
	 * step only through those editors.
	 */
	private Hashtable<String, Properties> propDispositivos = new Hashtable<String, Properties>();
	/**
	 * Connector aliases mapped to connector class names: getAliasConector reads it from value to
	 * key for display, and the combo editor reads it from key to value when storing.
	 */
	private Properties conectores = new Properties();

	
	
	ToolBar tb;
	Color colorFondoDispositivos = Colores.cAzul01;
	private ToolItem btnActualizar;
	private TreeItem tRaiz;

	/**
	 * Keys that never get a property row; nombre becomes the device item text, and estado and
	 * habilitado choose its icon.
	 */
	String[] camposNoMostrar = { "nombre", "nombreAnterior", "operacion", "estado", "tipo" };
	/**
	 * Read-only keys: their rows get the eye icon and a grey value cell, and noVisualizar makes
	 * the mouse handler skip them.
	 */
	String[] camposVisualizar = { "log", "version", "notas" };
	private ToolItem btnRecargarDriver;
	private Menu menu;
	private MenuItem modificar;
	private MenuItem cbNombre;
	private MenuItem eliminaDis;
	private MenuItem creaDisp;
	
	@Override
	public void doSave(IProgressMonitor monitor)
	{

	}

	@Override
	public void doSaveAs()
	{

	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		setSite(site);
		setInput(input);

	}

	@Override
	public boolean isDirty()
	{
		return false;
	}

	@Override
	public boolean isSaveAsAllowed()
	{
		return false;
	}

	@Override
	public void createPartControl(Composite parent)
	{
		this.parent = parent;
		// With no layout, the Resize listener below places the toolbar in the top 25 pixels and
		// compGen in the rest, so both must exist before the first resize.
		parent.setLayout(null);
		display = parent.getDisplay();
		compGen = new Composite(parent, SWT.NONE);
		compGen.setLayout(new FillLayout(SWT.VERTICAL));

		treeRed = new Tree(compGen, SWT.BORDER);
		treeRed.setHeaderVisible(true);
		GridData gd1 = new GridData();
		gd1.grabExcessVerticalSpace = true;
		gd1.minimumHeight = 500;
		treeRed.setLayoutData(gd1);

		TreeColumn t2 = new TreeColumn(treeRed, SWT.LEFT);
		t2.setWidth(200);
		t2.setResizable(true);
		t2.setText("");

		TreeColumn t3 = new TreeColumn(treeRed, SWT.LEFT);
		t3.setWidth(500);
		t3.setResizable(true);
		t3.setText("Valor");
		
		treeRed.setHeaderBackground(Colores.cAzulCeleste);
		
		
		// Root item that every device is placed under; the menus and editors compare against it to
		// tell device rows from property rows.
		tRaiz = new TreeItem(treeRed, SWT.NONE);
		tRaiz.setText("Red");
		if (imgDir == null)
			imgDir = getImage(display, "/icons/spgn/png/red_Ok16x16.png");
		tRaiz.setImage(imgDir);
		createToolBar(parent);
		
		createMenus(parent);
		
		parent.addListener(SWT.Resize, e ->{
			compGen.setBounds(0, 25, parent.getBounds().width, parent.getBounds().height - 25);
			tb.setBounds(0, 0, parent.getBounds().width, 25);
		});
		
		addListenerArbol();

	}

	private void createMenus(Composite parent2)
	{
		// Menu entries are not greyed out but disposed and re-created: menuShown removes those
		// that do not apply and menuHidden rebuilds any missing ones. GUARDAR CAMBIOS and CAMBIAR
		// NOMBRE are inserted at index 0 and the other two appended, so the order after a rebuild
		// depends on which entries were removed.
		menu = new Menu(treeRed.getShell(), SWT.POP_UP);
		setEnableModificar(true);
		setEnableCambiaNombre(true);
		setEnableEliminaDispositivo(true);
		setEnableCreaDispositivo(true);
		treeRed.setMenu(menu);
		
		menu.addMenuListener(new MenuAdapter()
		{
			@Override
			public void menuShown(MenuEvent e)
			{
				// Without a connection every entry is removed and the menu shows empty.
				if(!navegador.isConected())
				{
					setEnableModificar(false);
					setEnableCambiaNombre(false);
					setEnableEliminaDispositivo(false);
					setEnableCreaDispositivo(false);
					return;
				}
				if(treeRed.getSelectionCount() <=0)
					return;
				TreeItem ti = treeRed.getSelection()[0];
				// Only the root allows creating a device.
				if(!ti.equals(tRaiz))
					setEnableCreaDispositivo(false);
				
				// Rename and delete apply only to direct children of the root other than local.
				if(ti.getParentItem() == null  ||!ti.getParentItem().equals(tRaiz) || ti.getText().equals("local"))
				{
					setEnableCambiaNombre(false);
					setEnableEliminaDispositivo(false);
				}
				// Column 1 of a device row holds the changed marker set by the editors and cleared
				// by setItemToDispositivo, so Save is offered only for an edited device item;
				// property rows never get that image.
				if(ti.getImage(1)==null)
					setEnableModificar(false);
				
			}
			@Override
			public void menuHidden(MenuEvent e)
			{
				setEnableModificar(true);
				setEnableCambiaNombre(true);
				setEnableEliminaDispositivo(true);
				setEnableCreaDispositivo(true);
			}
		});
	}

	private void setEnableCreaDispositivo(boolean enable)
	{
		if (enable)
		{
			if (creaDisp == null || creaDisp.isDisposed())
			{
				creaDisp = new MenuItem(menu, SWT.PUSH,menu.getItemCount());
				creaDisp.setText("CREAR DISPOSITIVO");
				creaDisp.addListener(SWT.Selection, e ->
				{
					listenerCreaDispositivo();
				});
			}
		} else
		{
			if (creaDisp != null && !creaDisp.isDisposed())
			{
				creaDisp.dispose();
			}
		}
	}

	private void listenerCreaDispositivo()
	{
		InputDialog dlg = new InputDialog(parent.getShell(), "CREAR NUEVO ", "ESCRIBE EL NOMBRE DEL NUEVO DISPOSITIVO","", null);
		int valor = dlg.open();
		if (valor == InputDialog.OK)
		{
			if(dlg.getValue().isEmpty())
				return;
			String nombre = dlg.getValue();
			// The name must match the first TagCSV pattern; otherwise a message describes the
			// accepted form and nothing is sent.
			if (nombre.matches(TagCSV.patrones[0]))
			{
				// Only the name is sent and no item is added here; setItemToDispositivo creates
				// one when it is given properties carrying this name.
				navegador.getCliente().solicita(UtilSSH.opeCreaDispositivo, dlg.getValue().getBytes());
				setEnableControl(false);
			}
			else
			{
				MessageBox b = new MessageBox(parent.getShell(), SWT.ICON_INFORMATION);
				b.setText("NOMBRE NO VALIDO");
				b.setMessage("El nombre debe de empezar con mayusculas\n\r solo usar caracteres \n\ry si quieres puede terminar en n\u00fameros");
				b.open();
			}
				
		}
	}

	private void setEnableEliminaDispositivo(boolean enable)
	{
		if (enable)
		{
			if (eliminaDis == null || eliminaDis.isDisposed())
			{
				eliminaDis = new MenuItem(menu, SWT.PUSH,menu.getItemCount());
				eliminaDis.setText("ELIMINAR");
				eliminaDis.addListener(SWT.Selection, e ->
				{
					listenerEliminaDispositivo();
				});
			}
		} else
		{
			if (eliminaDis != null && !eliminaDis.isDisposed())
			{
				eliminaDis.dispose();
			}
		}
	}

	private void listenerEliminaDispositivo()
	{
		if(treeRed.getSelectionCount() <=0)
			return;
		TreeItem t = treeRed.getSelection()[0];
		if(!t.getParentItem().equals(tRaiz))
			return;
		
		MessageBox mb = new MessageBox(parent.getShell(),SWT.YES|SWT.NO );
		mb.setMessage("QUIERES ELIMINAR EL DISPOSITIVO  ("+t.getText()+")");
		int opcion = mb.open();
		if(opcion != SWT.YES)
			return;
		// The name bytes are taken before the item is disposed, because a disposed TreeItem can no
		// longer be read.
		byte[] bytesMandar = t.getText().getBytes();
		t.dispose();
		navegador.getCliente().solicita(UtilSSH.opeEliminaDispositivo, bytesMandar);
		setEnableControl(false);

		disposePropiedades(t);
	}

	private void setEnableCambiaNombre(boolean enable)
	{
		if (enable)
		{
			if (cbNombre == null || cbNombre.isDisposed())
			{
				cbNombre = new MenuItem(menu, SWT.PUSH,0);
				cbNombre.setText("CAMBIAR NOMBRE");
				cbNombre.addListener(SWT.Selection, e ->
				{
					listenerCambiaNombreDispositivo();
				});
			}
		} else
		{
			if (cbNombre != null && !cbNombre.isDisposed())
			{
				cbNombre.dispose();
			}
		}
	}

	private void listenerCambiaNombreDispositivo()
	{
		if(treeRed.getSelectionCount() <=0)
			return;
		TreeItem ti = treeRed.getSelection()[0];
		if(ti.getParentItem() == null ||!ti.getParentItem().equals(tRaiz))
			return;
		
		InputDialog dlg = new InputDialog(parent.getShell(), "CAMBIAR EL NOMBRE ", "ESCRIBE EL NUEVO NOMBRE", ti.getText(), null);
		int valor = dlg.open();
		if (valor == InputDialog.OK)
		{
			// Writes nombreAnterior and the new nombre into the stored device properties, then
			// sends the old name, "::" and the stored properties text as a modify request. The
			// item and its rows are removed at once, so the device shows again only when
			// setItemToDispositivo receives it under its new name.
			Properties prop = propDispositivos.get(ti.getText());
			prop.put("nombreAnterior", ti.getText());
			prop.put("nombre", dlg.getValue());
			String nombre = ti.getText();
			try (StringWriter sw = new StringWriter())
			{
				prop.store(sw, "");
				String enviar = nombre + "::" + sw.toString();
				navegador.getCliente().solicita(UtilSSH.opeModificaDispositivo, enviar.getBytes());
				disposePropiedades(ti);
				ti.dispose();
				setEnableControl(false);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void setEnableModificar(boolean enable)
	{
		if (enable)
		{
			if (modificar == null || modificar.isDisposed())
			{
				modificar = new MenuItem(menu, SWT.PUSH,0);
				modificar.setText("GUARDAR CAMBIOS");
				modificar.addListener(SWT.Selection, e ->
				{
					listenerModificaDispositivo();
				});
			}
		} else
		{
			if (modificar != null && !modificar.isDisposed())
			{
				modificar.dispose();
			}
		}
	}

	private void listenerModificaDispositivo()
	{
		if(treeRed.getSelectionCount() <=0)
			return;
		
		TreeItem ti = treeRed.getSelection()[0];
		
		if(!ti.getParentItem().equals(tRaiz))
			return;
		
		MessageBox mb = new MessageBox(parent.getShell(),SWT.YES|SWT.NO );
		mb.setMessage("VAS A MODIFICAR EL DISPOSITIVO " +ti.getText());
		int opcion = mb.open();
		if(opcion == SWT.YES )
		{
			String nombre = ti.getText();			
			// Sends the whole stored Properties of the device, including every edit made in the
			// tree, in the same "name::properties" form used by rename.
			Properties prop = propDispositivos.get(ti.getText());
			try (StringWriter sw = new StringWriter())
			{
				prop.store(sw, "");
				String enviar = nombre + "::" + sw.toString();
				navegador.getCliente().solicita(UtilSSH.opeModificaDispositivo, enviar.getBytes());
				setEnableControl(false);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void msgNoConectado()
	{
		MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE  );
		mb.setMessage("OPERACION NO PERMITIDA SIN CONECTAR");
		mb.open();	
	}

	private void createToolBar(Composite parent2)
	{
		tb = new ToolBar(parent, SWT.BORDER);
		tb.setLayout(new FillLayout());
		tb.setBackground(colorFondoDispositivos);

		btnActualizar = new ToolItem(tb, SWT.PUSH | SWT.FLAT);
		if (imagenActualizar == null)
		{
			imagenActualizar = getImage(display, "/icons/spgn/png/actualizarRojo.png16x16.png");
		}
		btnActualizar.setToolTipText("REFRESCAR");
		btnActualizar.setImage(imagenActualizar);
		btnActualizar.addListener(SWT.Selection, e ->
		{
			// When there is no connection, a message is shown instead of sending the list
			// requests.
			if (getNavegador() == null)
				setNavegador(null);
			if (navegador == null || !navegador.isConected())
			{
				msgNoConectado();
				return;
			}

			listenerSincroDispositivos();
		});
		// The toolbar images are disposed together with their items; dispose() later skips them
		// because it checks isDisposed first.
		btnActualizar.addDisposeListener(e -> btnActualizar.getImage().dispose());

		btnRecargarDriver = new ToolItem(tb, SWT.PUSH | SWT.FLAT);
		btnRecargarDriver.setToolTipText("RECARGAR CONECTORES");
		if (imagenRecargar == null)
		{
			imagenRecargar = getImage(display, "/icons/spgn/treeDispositivos/actualizarDriver16x16.png");
		}
		btnRecargarDriver.setImage(imagenRecargar);
		btnRecargarDriver.addListener(SWT.Selection, e ->
		{
			if (getNavegador() == null)
				setNavegador(null);
			listenerRecargaConectores();

		});
		btnRecargarDriver.addDisposeListener(e -> btnRecargarDriver.getImage().dispose());

		tb.pack();

	}

	protected void listenerRecargaConectores()
	{
		// The dialog is given the conectores map itself; only a YES result sends the whole map,
		// serialized by Properties.store, and locks the controls.
		DialogoConectores dc = new DialogoConectores(conectores);
		int r = dc.open();

		if (r != SWT.YES)
		{
			return;
		}
		try (StringWriter sw = new StringWriter())
		{
			conectores.store(sw, "");
			navegador.getCliente().solicita(UtilSSH.opeRecargaConectoresDispositivos, sw.toString().getBytes());
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		setEnableControl(false);
	}

	public void setEnableControl(boolean habilitar)
	{
		// Returns quietly once the tree is gone. Selecting the root first moves the selection off
		// any device or property row. Every caller in this class passes false, right after a
		// request is sent.
		if (treeRed.isDisposed())
		{
			return;
		}
		treeRed.select(tRaiz);
		treeRed.setEnabled(habilitar);
		if (btnRecargarDriver != null && !btnRecargarDriver.isDisposed())
			btnRecargarDriver.setEnabled(habilitar);
	}

	public void listenerSincroDispositivos()
	{
		ClienteSpgn cl = navegador.getCliente();
		// Connectors are requested before devices, both with no payload; setItemToDispositivo
		// resolves aliases through conectores at the moment each device is drawn.
		cl.solicita(UtilSSH.opeListaConectoresDispositivos, null);
		cl.solicita(UtilSSH.opeListaDispositivos, null);
		setEnableControl(false);
	}

	@Override
	public void dispose()
	{
		// Releases each image field that was loaded and is not yet disposed.
		if (imgDir != null && !imgDir.isDisposed())
		{
			imgDir.dispose();
		}
		if (imgPlcAviso != null && !imgPlcAviso.isDisposed())
		{
			imgPlcAviso.dispose();
		}
		if (imgPlcDes != null && !imgPlcDes.isDisposed())
		{
			imgPlcDes.dispose();
		}
		if (imgPlc != null && !imgPlc.isDisposed())
		{
			imgPlc.dispose();
		}
		if (imgInterrogante != null && !imgInterrogante.isDisposed())
		{
			imgInterrogante.dispose();
		}
		if (imagenActualizar != null && !imagenActualizar.isDisposed())
		{
			imagenActualizar.dispose();
		}
		if (imagenRecargar != null && !imagenRecargar.isDisposed())
		{
			imagenRecargar.dispose();
		}
		if (imgOjo != null && !imgOjo.isDisposed())
		{
			imgOjo.dispose();
		}
		if (imgLapiz != null && !imgLapiz.isDisposed())
		{
			imgLapiz.dispose();
		}
		if (imgDistinto != null && !imgDistinto.isDisposed())
		{
			imgDistinto.dispose();
		}
	}

	@Override
	public void setFocus()
	{

	}

	public VistaNavegador getNavegador()
	{
		return navegador;
	}

	public void setNavegador(VistaNavegador navegador)
	{
		this.navegador = navegador;
	}

	/**
	 * Reads a classpath resource into a new SWT Image; any failure, including a missing resource,
	 * is rethrown as an unchecked exception naming the path.
	 */
	public Image getImage(Display display, String pathImg)
	{
		InputStream is;
		try
		{
			is = this.getClass().getResourceAsStream(pathImg);
			Image im = new Image(display, is);
			is.close();
			return im;
		} catch (Exception e)
		{
			throw new RuntimeException("Unable to load image with name [" + pathImg + "]", e);
		}
	}

	/**
	 * Creates or refreshes the item of one device; a Properties without nombre is ignored. A new
	 * item named local is appended at the end and any other new item is inserted at index 0, while
	 * an existing item loses its changed marker. local always gets the ok/on icon, no property
	 * rows, and is not stored in propDispositivos.
	 */
	public void setItemToDispositivo(Properties p)
	{
		String nombre = p.getProperty("nombre");
		if (nombre == null)
		{
			return;
		}
		TreeItem t = getItemByNombre(nombre);

		if (t == null)
		{
			if (tRaiz.isDisposed())return;
			
			if(nombre.equals("local"))
				t = new TreeItem(tRaiz,SWT.NONE);
			else
				t = new TreeItem(tRaiz,SWT.NONE,0);
			t.setText(p.getProperty("nombre"));
		}
		else
			t.setImage(1,null);

		if(nombre.equals("local"))
		{
			ponImagendisp(t,"ok","on");
			return;
		}
		
		// Old rows are dropped and rebuilt from p, so keys missing from p also disappear from the
		// tree.
		disposePropiedades(t);
		//CARGAMOS LOS ATRIBUTOS
		for (Map.Entry<Object, Object> e : p.entrySet())
		{
			String key = (String) e.getKey();
			if (noMostrarKey(key))continue;
			
			// Rows go in alphabetical order ignoring case, whatever order the Properties iterate
			// in.
			int posicion = getPosicionInsertar(key, t); 
			TreeItem tI = new TreeItem(t,SWT.NONE,posicion);
			tI.setText(key);
			// The conector row shows the alias, while p keeps the class name.
			if (!key.equals("conector"))
				tI.setText(1, (String) e.getValue());
			else
			{
				String nombreClase = (String) e.getValue();
				tI.setText(1, getAliasConector(nombreClase));
			}
			ponIconoProp(tI);
		}
		ponImagendisp(t,(String) p.get("estado"),(String) p.get("habilitado"));
		// The map keeps the very object passed in, so later edits in the tree also change the
		// caller's Properties.
		propDispositivos.put(nombre, p);
	}

	/**
	 * Reverse lookup: returns the first alias whose class name equals nombreClase, or the class
	 * name itself when none does. Example: with conectores {A=C}, "C" shows as "A" and "X" stays
	 * "X".
	 */
	private String getAliasConector(String nombreClase)
	{
		for (Map.Entry<Object, Object> en : conectores.entrySet())
		{
			if (((String)en.getValue()).equals(nombreClase))
			{
				return (String) en.getKey();
			}
		}
		return nombreClase;
	}

	/**
	 * Returns the index of the first child whose text sorts after nombre ignoring case, else the
	 * child count. Example: with children direccion and puerto and key ip, "direccion" compares
	 * below "ip" and "puerto" above it, so ip goes at index 1.
	 */
	private int  getPosicionInsertar(String nombre, TreeItem parent)
	{
		for (int i = 0; i < parent.getItemCount(); i++)
		{
			String actual = parent.getItem(i).getText();
			if(actual.compareToIgnoreCase(nombre)>0)
				return i;
		}
		return parent.getItemCount();
	}

	/**
	 * Read-only keys get the eye icon on a grey value cell; every other key gets the pencil on
	 * white.
	 */
	private void ponIconoProp(TreeItem tI)
	{
		for (String campo : camposVisualizar)
		{
			if (campo.equals((String) tI.getText(0)))
			{
				if (imgOjo == null)
					imgOjo = getImage(display, "/icons/spgn/png/OjoReal16x16.png");
				tI.setBackground(1, Colores.cGris03);
				tI.setImage(imgOjo);
				return;
			}
		}

		if (imgLapiz == null)
			imgLapiz = getImage(display, "/icons/spgn/treeDispositivos/lapizSimple16x16.png");
		tI.setBackground(1, Colores.cBlanco);
		tI.setImage(imgLapiz);

	}

	/**
	 * True for the read-only keys of camposVisualizar.
	 */
	private boolean noVisualizar(String key)
	{
		for (String campo : camposVisualizar)
		{
			if (campo.equals(key))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True for keys in camposNoMostrar; no rows are created for them and the mouse handler ignores
	 * them.
	 */
	private boolean noMostrarKey(String key)
	{
		boolean resultado = false;
		for (String campo : camposNoMostrar)
		{
			if (campo.equals(key))
			{
				return true;
			}
		}

		return resultado;
	}

	/**
	 * Icon and column-0 background follow a fixed priority: habilitado other than on gives grey,
	 * otherwise estado other than ok gives the red warning, otherwise green. Both checks trim and
	 * ignore case, so " ON " counts as on. A missing value makes trim throw, and the catch then
	 * shows the question-mark icon.
	 */
	private void ponImagendisp(TreeItem t, String estado, String habilitado)
	{
		try
		{
			if (!habilitado.trim().equalsIgnoreCase("on"))
			{
				if (imgPlcDes == null)
					imgPlcDes = getImage(display, "/icons/spgn/treeDispositivos/automataGris16x16.png");
				t.setBackground(0, Colores.cGris03);
				t.setImage(imgPlcDes);
				return;
			
			}
			if (!estado.trim().equalsIgnoreCase("ok"))
			{
				if (imgPlcAviso == null)
					imgPlcAviso = getImage(display, "/icons/spgn/treeDispositivos/plcAviso16x16.png");
				t.setBackground(0, Colores.cRojo);
				t.setImage(imgPlcAviso);
			} else
			{
				if (imgPlc == null)
					imgPlc = getImage(display, "/icons/spgn/treeDispositivos/automata116x16.png");
				t.setBackground(0, Colores.cVerdeConectado);
				t.setImage(imgPlc);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			if(imgInterrogante==null)
				imgInterrogante = getImage(display, "/icons/spgn/treeTag/interrogante16x16.png");
			t.setImage(imgInterrogante);
		}

	}

	private void disposePropiedades(TreeItem t)
	{
		if (t == null || t.isDisposed())
		{
			return;
		}

		// Always disposes index 0, since disposing a child shifts the rest down; a counting loop
		// would skip every second row.
		while (t.getItemCount() > 0)
		{
			t.getItem(0).dispose();
		}

	}

	/**
	 * Looks only at direct children of the root and compares the column-0 text exactly; returns
	 * null for a null or empty name or a disposed root.
	 */
	private TreeItem getItemByNombre(String nombre)
	{
		if (nombre == null || nombre.isEmpty())
		{
			return null;
		}
		if (tRaiz.isDisposed())return null;
		for (int i = 0; i < tRaiz.getItemCount(); i++)
		{
			TreeItem ti = tRaiz.getItem(i);
			if (ti != null && ti.getText(0).equals(nombre))
			{
				return ti;
			}
		}

		return null;
	}

	public Properties getConectores()
	{
		return conectores;
	}

	public void setConectores(Properties conectores)
	{
		// The old map is emptied before the field is pointed at the new one, so anyone still
		// holding the previous object sees it empty.
		this.conectores.clear();
		this.conectores = conectores;
	}

	private void addListenerArbol()
	{
		// One TreeEditor is shared by every edit; each setEditor call moves it to a new control
		// over column 1 of the clicked row.
		final TreeEditor editor = new TreeEditor(treeRed);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		treeRed.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseDown(MouseEvent e)
			{
				// Only leaf rows with a parent reach an editor; a device without properties, such
				// as local, is also a leaf, hence the explicit local check.
				if (treeRed.getSelectionCount() <= 0)
					return;
				final TreeItem item = treeRed.getSelection()[0];
				if (item.getItemCount() > 0)
				{
					return;
				}
				if (noMostrarKey(item.getText()))
				{
					return;
				}

				if (noVisualizar(item.getText()))
					return;
				if (item.getParentItem() == null) return;
				if (item.getText().equals("local"))
					return;
				// The editor is chosen by key: a combo of connector aliases, checkboxes for on/off
				// and si/no flags, and text fields that allow digits only for puerto and t_muerto,
				// a restricted pattern for descripcion, or no pattern.
				if (item.getText().equals("conector"))
				{
					Set<Object> c = conectores.keySet();
					String[] s = new String[c.size()];
					c.toArray(s);
					setEditorCombo(item, editor, s);
				} else if (item.getText().equals("habilitado"))
				{
					setEditorCheck(editor, item, "on", "off");
				} else if (item.getText().equals("littleEndian") ||item.getText().equals("invertirByte")||item.getText().equals("escribirSimple"))
					setEditorCheck(editor, item, "si", "no");
				else if(item.getText().equals("descripcion"))
				{
					// The pattern refuses text containing "::" or "%%" or any of the characters &,
					// < and >; "::" is also the separator the modify requests put after the device
					// name.
					setEditorArbolText(item,editor,"^(?!.*(::|%%))[^&<>]*$");	
				}
				else if(item.getText().equals("puerto")||item.getText().equals("t_muerto"))
				{
					setEditorArbolText(item,editor,"^\\d+$");				
				}
				else
				{
					setEditorArbolText(item, editor, null);
				}
			}
		});
	}

	private void setEditorCheck(final TreeEditor editor,final TreeItem item, String opcionSI, String opcionNO)
	{
		final Button btn = new Button(treeRed, SWT.CHECK);

		// The checkbox starts checked only when the trimmed current value equals opcionSI; any
		// other value counts as opcionNO.
		if (item.getText(1).trim().equals(opcionSI))
			btn.setSelection(true);
		else
			btn.setSelection(false);
		// The value text is turned white while the checkbox covers the cell, and set back to black
		// on every exit path.
		item.setForeground(1, Colores.cBlanco);

		Listener textListener = new Listener()
		{
			public void handleEvent(final Event e)
			{
				// Focus loss and Return commit, Escape only closes; doit=false keeps the key from
				// also moving focus in the tree.
				switch (e.type)
				{
				case SWT.FocusOut:
					ponValor(btn, item);
					btn.dispose();
					item.setForeground(1, Colores.cNegro);
					break;
				case SWT.Traverse:
					switch (e.detail)
					{
					case SWT.TRAVERSE_ESCAPE:
						btn.dispose();
						item.setForeground(1, Colores.cNegro);
						e.doit = false;
						return;
					case SWT.TRAVERSE_RETURN:
						ponValor(btn, item);
						btn.dispose();
						item.setForeground(1, Colores.cNegro);
						e.doit = false;
						return;
					}
					break;
				}
			}

			// A value is written only when it differs from the cell: the device row gets the
			// changed marker that enables GUARDAR CAMBIOS, the row is tagged with data true, and
			// the stored Properties receive the option text. If the device has no stored
			// Properties, only the tree changes.
			private void ponValor(Button btn, TreeItem item)
			{
				if (btn.getSelection())
				{
					if (!item.getText(1).equals(opcionSI))
					{
						if (imgDistinto == null)
							imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
						item.getParentItem().setImage(1,imgDistinto );
						item.setData(true);
						item.setText(1, opcionSI);
						Properties p = propDispositivos.get(item.getParentItem().getText());
						if (p == null) return;
						p.put(item.getText(), opcionSI);
					}
				} else// BOTON A FALSE FALSO
				{
					if (!item.getText(1).equals(opcionNO))
					{
						if (imgDistinto == null)
							imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
						item.getParentItem().setImage(1,imgDistinto );
						item.setData(true);
						item.setText(1, opcionNO);
						Properties p = propDispositivos.get(item.getParentItem().getText());
						if (p == null) return;
						p.put(item.getText(), opcionNO);
					}
				}
			}
		};
		btn.addListener(SWT.FocusOut, textListener);
		btn.addListener(SWT.Traverse, textListener);
		editor.setEditor(btn, item, 1);

		btn.setFocus();
		
		
	}

	protected void setEditorCombo(final TreeItem item, final TreeEditor editor, String[] s)
	{
		// Fills the combo with the aliases and preselects the one equal to the current cell, else
		// the first. The combo is created without READ_ONLY, so a typed name outside the list can
		// also be committed.
		final Combo combo = new Combo(treeRed, SWT.NONE);
		int seleccionado = 0;
		for (int i = 0; i < s.length; i++)
		{
			combo.add(s[i], i);
			if (s[i].equals(item.getText(1)))
				seleccionado = i;
		}
		combo.select(seleccionado);
		combo.setFocus();
		// EVENTO FOUCUSLOST
		combo.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent event)
			{
				String valor = combo.getText();
				if (!valor.equals(item.getText(1)))
				{
					if (imgDistinto == null)
						imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
					item.getParentItem().setImage(1,imgDistinto );
				}
				item.setText(1, combo.getText());
				combo.dispose();
				// Aliases are turned back into class names before storing: with conectores {A=C},
				// choosing A stores C, while a typed value with no entry is stored as typed.
				Properties p = propDispositivos.get(item.getParentItem().getText());
				if (item.getText().equals("conector"))
				{
					String nombreConector = conectores.getProperty(valor, valor);
					p.put(item.getText(), nombreConector);
				} else
				{
					p.put(item.getText(), valor);
				}
			}
		});
		// EVENTO KEYPRESER PULSAR ESCAPE
		combo.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent event)
			{
				switch (event.keyCode)
				{
				// Return commits like focus loss and then falls into the ESC case to close the
				// combo; ESC alone closes without saving.
				case SWT.CR:
					String valor = combo.getText();
					if (!valor.equals(item.getText(1)))
					{
						if (imgDistinto == null)
							imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
						item.getParentItem().setImage(1,imgDistinto );
					}
					item.setText(1, combo.getText());
					Properties p = propDispositivos.get(item.getParentItem().getText());
					// Como al perder el foco: el mapa guarda la clase del conector, no su alias
					p.put(item.getText(), item.getText().equals("conector") ? conectores.getProperty(valor, valor) : valor);
					// No break statement here to fall to dispose()
				case SWT.ESC:
					combo.dispose();
					break;
				}
			}
		});

		editor.setEditor(combo, item, 1);
	}

	protected void setEditorArbolText(final TreeItem item, final TreeEditor editor, final String patron)
	{
		// The cell text is copied in and fully selected, so typing replaces it.
		final Text text = new Text(treeRed, SWT.NONE);
		text.setText(item.getText(1));
		text.selectAll();
		text.setFocus();
		//EVENTO FOCOSLOST
		text.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent event)
			{
				String valor = text.getText();				
				// An invalid value closes the editor and changes nothing.
				if(patron != null && !patron.isEmpty() && !valor.matches(patron))
				{
					text.dispose();
					return;
				}				
				if (!valor.equals(item.getText(1)))
				{
					if (imgDistinto == null)
						imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
					item.getParentItem().setImage(1,imgDistinto );
				}
				item.setText(1, text.getText());
				text.dispose();
				Properties p = propDispositivos.get(item.getParentItem().getText());
				if(p==null) return;
				p.put(item.getText(), valor);
			}
		});
		//EVENTO ESCRITURA ESCAPE ENTER
		text.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent event)
			{
				switch (event.keyCode)
				{
				// Return with a value that fails the pattern leaves the field open for correction,
				// unlike focus loss, which discards the value.
				case SWT.CR:
					
					String valor = text.getText();
					if(patron != null && !patron.isEmpty() && !valor.matches(patron))
					{
						return;
					}
					if (!valor.equals(item.getText(1)))
					{
						if (imgDistinto == null)
							imgDistinto = getImage(display, "/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png");
						item.getParentItem().setImage(1,imgDistinto );	
					}
					item.setText(1, text.getText());
					text.dispose();
					Properties p = propDispositivos.get(item.getParentItem().getText());
					p.put(item.getText(), valor);
				case SWT.ESC:
					text.dispose();
					break;
				}
			}
		});
		editor.setEditor(text, item, 1);
		// After each key release the field is checked against patron: while the text fails, the
		// character just before the cursor is removed and the field turns red, and once it matches
		// it turns white. Example with digits only: "1a2" with the cursor after "a" (x=2) becomes
		// "1" plus "2" = "12", and the cursor goes to the end. Without a pattern, only an empty
		// field is coloured red.
		text.addListener(SWT.KeyUp, e -> {
			Point cursor = text.getSelection();
			if(text.getText().length()==0)
				text.setBackground(Colores.cRojo);
			while(text.getText().length()>=1)
			{
				String valor = text.getText();				
				if(patron == null || patron.isEmpty())
					break;
				if(!valor.matches(patron))
				{
					text.setBackground(Colores.cRojo);
					if(valor.length()> 0)
					{
													
						// Cursor position 0 is treated as 1, so the first character is the one
						// removed.
						int x = Math.max(cursor.x, 1);
						String txtACopiar = valor.substring(0, x - 1);
						if(x < valor.length())
							txtACopiar += valor.substring(x);
						text.setText(txtACopiar);
						if(x < text.getText().length())
							text.setSelection(x -1);
						else
							text.setSelection(text.getText().length());
						cursor = text.getSelection();
					}
					else
						text.setText("");
					continue;
				}
				text.setBackground(Colores.cBlanco);
				return;
			}
		});
	}

}
