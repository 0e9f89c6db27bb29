/*
 * Eclipse editor that shows alarm definitions in an upper SWT table and email-notification rules
 * in a lower one, split by a vertical sash, each with its own toolbar. The refresh buttons send a
 * list request through the navigator's client and clear the matching table. Rows are then written
 * one at a time through setItemtoAlarma and setItemtoRegla, which append rows until the incoming
 * id fits. The save buttons serialize the rows into a text payload, send it with solicita, and
 * clear the table again. Every toolbar action first checks that a navigator is set and connected,
 * and shows a message otherwise.
 */
package velvalix.editors.alarmas;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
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

public class EditorAlarmas extends EditorPart{


	/**
	 * Only read by isDirty; the per-table unsaved state is shown through setDirtyAlarmas and
	 * setDirtyReglas instead.
	 */
	boolean dirty=false;
	private  Color colorFondoBBDD;
	private VistaNavegador navegador;
	private Display display;
	private Table tbl;
	private ToolBar tb;
	private ToolItem btnAct;
	private ToolItem btnSaveAlarmas;
	/**
	 * Column 0 shows the row index, and columns 1 to 5 also serve as the property keys used when
	 * saving and when loading alarms.
	 */
	final String header[]= {"ALARMAS", "habilitada", "descripcion", "nivel", "repetir", "minutos"};
	final String tooltips[]= {"IDENTIFICADOR DE LA ALARMA (NO SE PUEDE BORRAR)", "HABILITAMOS O DESHABILITAMOS LA ALARMA", "TEXTO IDENTIFICATIVO DE LA ALARMA", "NIVEL DE IMPORTANCIA DE LA ALARMA A MAS NIVEL MAS IMPORTANTE", "VUELVE A INICIAR LA ALARMA AUNQUE ESTE SILENCIADA", "EN EL CASO DE VOLVER A INICIAR, LOS MINUTOS QUE TRANSCURREN"};
	/**
	 * Fallbacks used on save when a cell is empty, matched by column index; for example a blank
	 * "minutos" cell is sent as 15.
	 */
	final String valoresDefecto[]= {"id","no", "descripcion", "1","no" ,  "15"};
	Label LblAyuTabla;
	private boolean alModificadas=false;
	private ToolItem btnSaveReglas;
	private Table tblReglas;
	private ToolBar tbReglas;
	private ToolItem btnActReglas;
	
	
	/**
	 * The last column, F_MOD, is shown but left out of the rule save payload.
	 */
	final String headerReglas[]= {"Regla", "HAB", "DES.", "A/N", "RNG", "CUENTA", "EMAILS", "T_ON", "REP.", "REC.", "FA", "FD","N_M", "F_MOD"};
	// Claves de propiedad que corresponden a cada columna de headerReglas
	final String headerProp[]= {"ID", "HAB", "DES", "AL_NV", "RNG", "CTA", "EMAIL", "RETARDO", "REPETIR", "RECON", "F_AS", "F_DES", "NO_MOLESTAR", "FEULMOD"};
	final String tooltipsRegla[]= {"IDENTIFICADOR DE LA REGLA (NO SE PUEDE CAMBIAR)", "HABILITA O DESHABILITA LA REGLA", "DESCRIPCION", "SI SE APLICA AL NUMERO DE ALARMA (\"A\") O AL NIVEL (\"N\")", "RANGOS n ES EL NUMERO DE ALARMA O NIVEL  (>n   , <n  , >=n , <=n , =n , n-N , n) ", "CUENTA DE EMAIL DESDE EL QUE SE VAN A ENVIAR LOS EMAIL", "DESTINATARIOS DE LOS CORREOS SEPARADOS POR ; (ES DECIR PUNTO Y COMA) ", "RETARDO A ENVIAR LA ALARMA HASTA QUE SE ENVIA EL EMAIL", "REPETIR EN MINUTOS DESDE QUE SE REALIZO LA ULTIMA VEZ","SI QUEREMOS ENVIAR O NO EMAIL CUANDO LA ALARMA ESTA RECONOCIDAD O SILENCIADA", "MANDAMOS EL EMAIL NADA MAS PRODUCIRSE LA ALARMA", "MANDAMOS UN EMAIL CUANDO SE DESACTIVA LA ALARMA", "HORARIO DE NO MOLESTAR n-N", "ULTIMA VEZ QUE SE MODIFICO LA ALARMA"  };
	String valoresDefectoReglas[]= {"","no","descripcion", "A", "1","cuenta", "ejemplo@ejemplo.com" , "30","60" ,"no" ,"si" , "si", "0-0", "" };
	Label LblAyuReglas;
	private boolean reglasModificadas=false;
	Color cAlarmaHabil=Colores.cVerdeConectado;
	Color cReglaHabil=Colores.cVerdeConectado;
	Color cAlarmaInhabil=Colores.cGris03;
	/**
	 * Both toolbars share these images, which are loaded once on first use and released in
	 * dispose.
	 */
	private Image imagenActualizar;
	private Image imagenGuardar;
	private Image imagenActiva;
	private ListenerTablaReglas ltReglas;
	private Composite parent;
	private Composite compSup;
	private Composite compInf;
	
	
	@Override
	public void dispose() {
		if (imagenActualizar!=null && ! imagenActualizar.isDisposed() )
			imagenActualizar.dispose();
		if (imagenGuardar!=null && ! imagenGuardar.isDisposed() )
			imagenGuardar.dispose();
		if (imagenActiva!=null && ! imagenActiva.isDisposed() )
			imagenActiva.dispose();
	}
	
	@Override
	public void doSave(IProgressMonitor monitor) {
		
	}


	public void doSaveAlarmas() {
		listenerModificaAlarmas();
	}
	
	
	public void doSaveReglas() {
		listenerModificaReglas();
	}
	
	/**
	 * Builds the rules payload and sends it. A row is included only if each of its cells, except
	 * the last, matches the regular expression at the same index in ltReglas.patrones. One failing
	 * cell drops the whole row.
	 */
	private void listenerModificaReglas() {
		// Cada fila valida se envia como CLAVE=valor separados por %%, y las filas separadas por ::
		String stFinal="";
		for (int fila=0; fila<tblReglas.getItemCount(); fila++) {
			TableItem ti= tblReglas.getItem(fila);
			boolean bFila=true;
			String stFila="";
			// The limit excludes the last column, F_MOD, so that value is never validated or sent.
			for (int col=0; col<(headerReglas.length-1) ; col++) {
				String valor=ti.getText(col);
				if (! valor.matches(ltReglas.patrones[col])) {
					bFila=false;
					break;
				}
				// The "%%" separator is added only before the second and later pairs, giving for
				// example ID=Regla001%%HAB=si%%DES=...
				if (! stFila.isBlank() && ! stFila.isEmpty())
					stFila+="%%";
				stFila+=headerProp[col]+"="+valor;
				System.out.println(stFila);
				
			}
			
			if (bFila) {
				if (! stFinal.isBlank() && ! stFinal.isEmpty())
					stFinal+="::";
				
				stFinal+=stFila;
				
			}
			
		}
		System.out.println("La final (" +stFinal+ ")");
		// The payload is sent even if no row passed validation. The table is then emptied
		// completely, so the rows must be fetched again to show them.
		getNavegador().getCliente().solicita(UtilSSH.opeModificaReglasAlarmas, stFinal.getBytes());
		borraTablaReglas();
		
	}

	@Override
	public void doSaveAs() {
	
	}

	
	
	/**
	 * Serializes only the rows whose item data is Boolean true, one Properties block per row, with
	 * blocks joined by "::". Rows added or loaded by this class start with false, so nothing else
	 * here marks a row as modified.
	 */
	private void listenerModificaAlarmas() {
		String resultado="";
		boolean primer=true;
		for (int fila=0; fila<tbl.getItemCount(); fila++) {
			TableItem t= tbl.getItem(fila);
			if (t!=null) {
				if (t.getData() instanceof Boolean) {
					boolean modificada=(boolean) t.getData();
					if (modificada) {
						Properties p=new Properties();
						// The id sent is the row position, which matches the column 0 text written
						// by addItemFinalTabla.
						p.put("id", ""+fila);
						for (int col=1; col<header.length ; col++) {
							String valor=t.getText(col);
							if (valor==null || valor.isEmpty()) {
								valor=valoresDefecto[col];
							}
							p.put(header[col], valor);
						}
						if (!primer) 
							resultado+="::";
						primer=false;
						
						try (StringWriter sw = new StringWriter();) {
							 // Properties.store escapes the values and adds its own comment header
							 // lines to each block.
							 p.store(sw,"");
							 resultado+=sw.toString();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
				}
			}
			
		}
		
		// The request goes out even when no row was modified, in which case the payload is empty.
		// Afterwards borraTabla keeps the rows but clears their contents.
		getNavegador().getCliente().solicita(UtilSSH.opeModificaAlarmas, resultado.getBytes());
		borraTabla();
		
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		
		
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void setFocus() {
		
	}

	
	@Override
	public void createPartControl(Composite parent) {
		// Kept so msgNoConectado can find the shell for its dialog.
		this.parent=parent;
		parent.setLayout(new FillLayout(SWT.VERTICAL));
		display = parent.getDisplay();
		
		
		SashForm sashForm = new SashForm(parent,  SWT.VERTICAL);

		compSup=new Composite(sashForm, SWT.NONE);
		createToolBarSup(compSup);
		createTablaSup(compSup);
		// Manual positioning: the toolbar fills the top 30 pixels and the table is placed below
		// it, across the full width of the pane.
		compSup.addListener(SWT.Resize, e -> {
			tbl.setBounds(0,30,  compSup.getBounds().width,  compSup.getBounds().height-25);
			tb.setBounds(0,0,  compSup.getBounds().width,  30);
		} );
		
		
		compInf=new Composite(sashForm, SWT.NONE);
		createToolBarInf(compInf);
		createTablaInf(compInf);
		compInf.addListener(SWT.Resize, e -> {
			tblReglas.setBounds(0,25,  compInf.getBounds().width,  compInf.getBounds().height-30);
			tbReglas.setBounds(0,0,  compInf.getBounds().width,  30);
		} );
		
		
		// Starts the rules table with one empty row, Regla001.
		addItemFinalTablaReglas();
		// Must run after both tables exist. It also creates ltReglas, whose patrones array the
		// rule save depends on.
		addListenerTabla();
	}

	private void createTablaInf(Composite compInf) {
		tblReglas= new Table(compInf, SWT.BORDER );
		tblReglas.setHeaderVisible(true);
		tblReglas.setHeaderBackground(Colores.cAzulOlombino );
		tblReglas.setHeaderForeground(Colores.cNaranja );
	
		tblReglas.setLinesVisible(true);
		for (int i=0; i<  headerReglas.length; i++) {
			TableColumn t=new TableColumn(tblReglas, SWT.NONE);
			t.setText(headerReglas[i]);
			t.setToolTipText(tooltipsRegla[i]);
			// Clicking a column header copies its tooltip into the help label on the rules
			// toolbar.
			t.addListener( SWT.Selection, event -> 		{
				LblAyuReglas.setText(t.getToolTipText());
			});
			switch (i) {
			case 0:
				t.setWidth(70);
				break;
			case 1:
				t.setWidth(40);
				break;	
			case 2:
				t.setWidth(100);
				break;	
			case 3:
				t.setWidth(40);
				break;	
			case 4:
				t.setWidth(200);
				break;	
			case 5:
				t.setWidth(100);
				break;	
			case 6:
				t.setWidth(200);
				break;	
			case 7:
				t.setWidth(40);
				break;	
			case 8:
				t.setWidth(40);
				break;	
			case 9:
				t.setWidth(40);
				break;	
			case 10:
				t.setWidth(40);
				break;	
			case 11:
				t.setWidth(40);
				break;	
			case 12:
				t.setWidth(80);
				break;	
			case 13:
				t.setWidth(200);
				break;	
			default:
				t.setWidth(100);	
			}
			
			
		}
		tblReglas.redraw();	
		
		createMenusTblReglas();
	}

	private void createMenusTblReglas() {
		// Right-click menu: "Nueva" appends a numbered rule row, and "Eliminar" blanks the
		// selected one.
		Menu menuReglas = new Menu(tblReglas.getShell(), SWT.POP_UP);
		MenuItem miNvaFl = new MenuItem(menuReglas, SWT.PUSH);
		miNvaFl.setText ("Nueva");
		MenuItem miDel = new MenuItem(menuReglas, SWT.PUSH);
		miDel.setText ("Eliminar");
		
		tblReglas.setMenu(menuReglas);
		miNvaFl.addListener(SWT.Selection, e -> {
			addItemFinalTablaReglas(); 
		} );	
		miDel.addListener(SWT.Selection, e -> {
			atiendeListenerEliminaAlarma(); 
		} );	
	}
	
	
	/**
	 * Despite the name, this acts on the rules table. It does not remove the selected row. It
	 * resets the row's id to its position-based name and empties every other cell, so later rows
	 * keep their numbers. For example, clearing index 2 leaves Regla003 in column 0.
	 */
	private void atiendeListenerEliminaAlarma() {
		int index= tblReglas.getSelectionIndex();
		if (index<0)
			return;
		TableItem t= tblReglas.getItem(index);
		DecimalFormat d = new DecimalFormat( "000" );
		for (int col=0; col< headerReglas.length; col++) {
			if (col==0) {
				t.setText("Regla"+d.format(index+1));
			}
			else
				t.setText(col, "");
		}
		// Only enables the save button and highlights the toolbar. The row's item data is not
		// changed.
		setDirtyReglas(true);	
	}

	private void createTablaSup(Composite sashSup) {
		tbl= new Table(sashSup, SWT.BORDER );
		tbl.setHeaderVisible(true);
	
		tbl.setHeaderBackground(Colores.cAzulOlombino );
		tbl.setHeaderForeground(Colores.cNaranja );
	
		
		tbl.setLinesVisible(true);
		for (int i=0; i<  header.length; i++) {
			TableColumn t=new TableColumn(tbl, SWT.NONE);
			t.setText(header[i]);
			t.setToolTipText(tooltips[i]);
			// Clicking a column header copies its tooltip into the help label on the alarms
			// toolbar.
			t.addListener( SWT.Selection, event -> 		{
				LblAyuTabla.setText(t.getToolTipText());
			});
			switch (i) {
			case 0:
				t.setWidth(100);
				break;
			case 1:
				t.setWidth(100);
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
			default:
			}			
		}
		tbl.redraw();		
	}
	private void msgNoConectado() {
		MessageBox mb=new MessageBox(parent.getShell(), SWT.NONE);
		mb.setMessage("OPERACION NO PERMITIDA SIN CONECTAR");
		mb.open();	
	}
	
	private void createToolBarSup(Composite parent) {
		tb = new ToolBar(parent, SWT.BORDER | SWT.HORIZONTAL);
		tb.setLayout(new FillLayout());
		
		tb.setBackground( Colores.cAzulOlombino );
		
		btnAct = new ToolItem(tb, SWT.FLAT | SWT.PUSH);
		// Loaded once and reused by the rules toolbar, which checks the same field.
		if (imagenActualizar==null)
			imagenActualizar= getImage(display, "/icons/spgn/png/actualizarRojo.png16x16.png");
		btnAct.setToolTipText("REFRESCAR");
		btnAct.setImage(imagenActualizar);
		btnAct.addListener(SWT.Selection, e -> {
			if (getNavegador()==null || ! getNavegador().isConected()) {
				msgNoConectado();
				return;
			}
			listenerSincroAlarmas();
		});
		
		
		btnSaveAlarmas= new ToolItem(tb, SWT.FLAT | SWT.PUSH);
		if (imagenGuardar==null)
			imagenGuardar= getImage(display, "/icons/spgn/informatica/diskete16x16.png");
		btnSaveAlarmas.setToolTipText("GUARDAR EN SCADA");
		btnSaveAlarmas.setImage(imagenGuardar);
		btnSaveAlarmas.addListener(SWT.Selection, e -> {
			if (getNavegador()==null || ! getNavegador().isConected()) {
				msgNoConectado();
				return;
			}
			doSaveAlarmas();
		});
		// Stays disabled until setDirtyAlarmas(true) is called.
		btnSaveAlarmas.setEnabled(false);
		
		// A Composite inside a separator ToolItem is the way to place the help label inside the
		// toolbar, with a fixed width of 1000.
		final Composite labelContainer = new Composite(tb, SWT.NONE);
	    
	    labelContainer.setLayout(new GridLayout(1, false));

	    LblAyuTabla = new Label(labelContainer, SWT.FLAT);
	    LblAyuTabla.setText("Ayuda de Alarmas");
	    LblAyuTabla.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
	    
	    ToolItem labelItem = new ToolItem(tb, SWT.SEPARATOR);
	    labelItem.setControl(labelContainer);
        labelItem.setWidth(1000);
		
		// Disposes the shared refresh image when the button goes away, which is why dispose checks
		// isDisposed first.
		btnAct.addDisposeListener( ee -> btnAct.getImage().dispose());
		tb.pack();
	}
	
	
	private void createToolBarInf(Composite parent) {
		tbReglas = new ToolBar(parent, SWT.BORDER);
		tbReglas.setLayout(new FillLayout());
		tbReglas.setBackground( Colores.cAzulOlombino );

		btnActReglas = new ToolItem(tbReglas, SWT.FLAT | SWT.PUSH);
		if (imagenActualizar==null)
			imagenActualizar= getImage(display, "/icons/spgn/png/actualizarRojo.png16x16.png");
		btnActReglas.setToolTipText("REFRESCAR");
		btnActReglas.setImage(imagenActualizar);
		btnActReglas.addListener(SWT.Selection, e -> {
			if (getNavegador()==null || ! getNavegador().isConected()) {
				msgNoConectado();
				return;
			}
			listenerSincroReglas();
		});
		
		
		btnSaveReglas= new ToolItem(tbReglas, SWT.FLAT | SWT.PUSH);
		if (imagenGuardar==null)
			imagenGuardar= getImage(display, "/icons/spgn/informatica/diskete16x16.png");
		btnSaveReglas.setToolTipText("GUARDAR EN SCADA");
		btnSaveReglas.setImage(imagenGuardar);
		btnSaveReglas.addListener(SWT.Selection, e -> {
			if (getNavegador()==null || ! getNavegador().isConected()) {
				msgNoConectado();
				return;
			}
			doSaveReglas();
		});
		btnSaveReglas.setEnabled(false);
		
		final Composite labelContainer = new Composite(tbReglas, SWT.NONE);
	    
	    labelContainer.setLayout(new GridLayout(1, false));

	    LblAyuReglas = new Label(labelContainer, SWT.FLAT);
	    LblAyuReglas.setText("Ayuda de Alarmas");
	    LblAyuReglas.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
	    
	    ToolItem labelItem = new ToolItem(tbReglas, SWT.SEPARATOR);
	    labelItem.setControl(labelContainer);
        labelItem.setWidth(1000);
		
		btnActReglas.addDisposeListener( ee -> btnActReglas.getImage().dispose());
		tbReglas.pack();
	}

	
		
	private void listenerSincroReglas() {
		// Sends a list request with no payload and clears the whole rules table right away. Rows
		// are rebuilt later through setItemtoRegla, which appends as many rows as the incoming id
		// needs.
		getNavegador().getCliente().solicita(UtilSSH.opeListaReglasAlarmas, null);
		borraTablaReglas();
	}

	private void borraTablaReglas() {
		// Removes rows from the end until the table is empty.
		while (tblReglas.getItemCount()>0)
			tblReglas.remove( tblReglas.getItemCount()-1);
	}


	/**
	 * Reads a classpath resource relative to this class. Any failure, including a missing
	 * resource, is rethrown unchecked with the path in the message.
	 */
	public  Image getImage(Display display, String pathImg)
	  {
	    try
	    {
	      InputStream is = this.getClass().getResourceAsStream(pathImg);
	      Image im = new Image(display,is);
	      is.close();
	      return im;
	    }
	    catch (Exception e)
	    {
	      throw new RuntimeException("Unable to load image with name ["+pathImg+"]",e);
	    }
	  }

	private void listenerSincroAlarmas() {
		// Unlike the rules refresh, the alarm rows and their index text are kept. Only the icon
		// and the value cells are cleared, and setItemtoAlarma fills them in again.
		getNavegador().getCliente().solicita(UtilSSH.opeListaAlarmas, null);
		borraTabla();
	}

	private void borraTabla() {
		for (int fila=0; fila<tbl.getItemCount(); fila++) {
			TableItem t=tbl.getItem(fila);
			t.setImage(0, null);
			for (int col=1; col<header.length ; col++) {
				t.setText(col,"");
			}
			
		}
		
	}

	private VistaNavegador getNavegador() {
		return navegador;
	}

	public void setNavegador(VistaNavegador navegador) {
		this.navegador = navegador;
	}

	/**
	 * Loads one rule into the row given by its "ReglaNNN" id. A null, blank or literal "null" id
	 * is ignored. A suffix that is not numeric is printed and skipped.
	 */
	public void setItemtoRegla(Properties p) {
		String nombre=p.getProperty("ID");
		if (nombre==null || nombre.isBlank() || nombre.isEmpty() || nombre.equals("null")) {
			return;
		}
		try {
			// El identificador tiene la forma "ReglaNNN"
			int id=Integer.parseInt(nombre.substring(5))-1;
			while (id>=tblReglas.getItemCount() ) {
				addItemFinalTablaReglas();
			}
			TableItem tI=tblReglas.getItem(id);
			// A loaded row is marked as not modified.
			tI.setData(false);
			for (int i=0; i< headerProp.length ; i++) {
				String prop=headerProp[i];
				String valor= (String)p.get(prop);
				// A missing property leaves that cell's current text in place.
				if (valor!=null)
					tI.setText(i,valor);
				if (i==1) {
					// The HAB column sets the row colour: "si" gives the enabled colour, and any
					// other value, including a missing one, gives the disabled colour.
					if ("si".equals(valor)) {
						tI.setBackground(cAlarmaHabil);
					}
					else {
						tI.setBackground(cAlarmaInhabil);
					}
				}
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Loads one alarm into the row given by its numeric "id". If the id is 3 and the table has one
	 * row, rows 1, 2 and 3 are appended first. The optional "activa" property shows or removes the
	 * beacon icon in column 0. If it is absent, the icon is left as it was.
	 */
	public void setItemtoAlarma(Properties p) {
		String idS=p.getProperty("id");
		String activa=p.getProperty("activa");
		if (idS==null)
			return;
		try {
			int id=Integer.parseInt(idS);
			while (id>=tbl.getItemCount()) {
				addItemFinalTabla();
			}
			TableItem tI= tbl.getItem(id);
			tI.setData(false);
			if (activa!=null) {
				if (activa.equals("true")) {
					if (imagenActiva==null)
						imagenActiva=getImage(display, "/icons/spgn/png/baliza16x16.png");
					
					tI.setImage(0, imagenActiva);
				}
				else
					tI.setImage(0, null);
			}
			for (int i=1; i<header.length ; i++) {
				// Unlike the rule loader, each cell is overwritten with the property value even
				// when it is absent. The "habilitada" value is compared with "si" to pick the row
				// colour.
				String valor=(String)p.get(header[i]);
				tI.setText(i,valor);
				if (i==1) {
					if (valor.equals("si")) {
						tI.setBackground(cAlarmaHabil);
					}
					else {
						tI.setBackground(cAlarmaInhabil);
					}
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends a row whose column 0 text is its own index, for example "4" for the fifth row.
	 */
	void addItemFinalTabla() {
		int pos=tbl.getItemCount();
		
		TableItem t= new TableItem(tbl, SWT.NONE, pos);
		t.setText(0, ""+pos);
		t.setData(false);
	
	}

	void addItemFinalTablaReglas() {
		// The id is the 1-based position padded to three digits, for example position 0 gives
		// Regla001. setItemtoRegla reverses this mapping.
		DecimalFormat d = new DecimalFormat( "000" );
		int pos=tblReglas.getItemCount();
		TableItem t= new TableItem(tblReglas, SWT.NONE, pos);
		t.setText(0, "Regla"+d.format(pos+1));
		t.setData(false);
	}

	
	
	private void addListenerTabla() {
		tbl.addListener(SWT.MouseDown, new ListenerTablaAlarmas(tbl, this)  );
		ltReglas=new ListenerTablaReglas(tblReglas, this);
		tblReglas.addListener(SWT.MouseDown, ltReglas);
		
	}

	

	
	public boolean isDirty() {
		return dirty;
	}

	public boolean isAlModificadas() {
		return alModificadas;
	}

	public void setAlModificadas(boolean alModificadas) {
		this.alModificadas = alModificadas;
	}

	public boolean isReglasModificadas() {
		return reglasModificadas;
	}

	public void setReglasModificadas(boolean reglasModificadas) {
		this.reglasModificadas = reglasModificadas;
	}

	 
	/**
	 * A pending change enables the save button and turns the toolbar yellow. Passing false
	 * restores the normal blue.
	 */
	public void setDirtyAlarmas( boolean b) {
		btnSaveAlarmas.setEnabled(b);
		if (b)
			tb.setBackground(Colores.cAmarilloPeligro);
		else
			tb.setBackground( Colores.cAzulOlombino );
	}

	public void setDirtyReglas(boolean b) {
		btnSaveReglas.setEnabled(b);
		if (b)
			tbReglas.setBackground(Colores.cAmarilloPeligro);
		else
			tbReglas.setBackground( Colores.cAzulOlombino );		
	}

	/**
	 * Disables the whole rules panel when the connected SCADA reports a version below 3.2. For
	 * example, 3.1 disables it, while 3.2 leaves it as it is. Each widget is checked for disposal
	 * first, so calling this after the editor has closed does not touch destroyed controls.
	 */
	public void cierraVersion() {
		// Las reglas solo se admiten a partir de la version 3.2 del SCADA
		if (getNavegador().getCliente().getVersionScada()<3.2f) {
			if (! compInf.isDisposed())
				compInf.setEnabled(false);
			if (! tblReglas.isDisposed())
				tblReglas.setEnabled(false);
			if (! btnActReglas.isDisposed())
				btnActReglas.setEnabled(false);
			if (! btnSaveReglas.isDisposed())
				btnSaveReglas.setEnabled(false);
		}
		
	}

	
}
