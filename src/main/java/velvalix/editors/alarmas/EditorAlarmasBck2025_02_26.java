/*
 * Edits two server-held lists in an Eclipse editor: alarm definitions in the upper table and
 * e-mail rules in the lower one, split by a vertical SashForm. Each toolbar's refresh button sends
 * a request code through the navigator's client (32 for alarms, 47 for rules) and clears its
 * table. setItemtoAlarma and setItemtoRegla then fill rows one at a time from Properties,
 * appending rows until the target index exists. Saving turns the rows into one string, sends it
 * with code 33 or 48, and clears the table again. createPartControl must run before any setter or
 * save, because it creates every table, toolbar and button, and setNavegador must be called before
 * refresh or save.
 */
package velvalix.editors.alarmas;

import static velvalix.colores.Colores.cAmarilloPeligro;
import static velvalix.colores.Colores.cAzulOlombino;
import static velvalix.colores.Colores.cGris03;
import static velvalix.colores.Colores.cNaranja;
import static velvalix.colores.Colores.cVerdeConectado;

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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

import velvalix.view.VistaNavegador;

public class EditorAlarmasBck2025_02_26 extends EditorPart {
	boolean dirty = false;
	private Color colorFondoBBDD;
	
	private VistaNavegador navegador; 
	private Display display;

	private Table tbl;
	private ToolBar tb;
	private ToolItem btnAct;
	private ToolItem btnSaveAlarmas;
	/**
	 * Column titles of the alarm table. Entries 1 to 5 are also the Properties keys read by
	 * setItemtoAlarma and written on save; column 0 holds the row index, which serves as the alarm
	 * id.
	 */
	final String[] header = new String[]{"ALARMAS", "habilitada", "descripcion", "nivel", "repetir", "minutos" };
	final String[] tooltips = new String[]{"IDENTIFICADOR DE LA ALARMA (NO SE PUEDE BORRAR)", "HABILITAMOS O DESHABILITAMOS LA ALARMA", "TEXTO IDENTIFICATIVO DE LA ALARMA", 
			"NIVEL DE IMPORTANCIA DE LA ALARMA A MAS NIVEL MAS IMPORTANTE", "VUELVE A INICIAR LA ALARMA AUNQUE ESTE SILENCIADA", 
			"EN EL CASO DE VOLVER A INICIAR, LOS MINUTOS QUE TRANSCURREN"};
	/**
	 * Per-column fallbacks used on save when a cell is empty. Index 0 is never read, because the
	 * id comes from the row index.
	 */
	final String[] valoresDefecto = new String[]{"id", "no", "descripcion", "1", "no", "15"};
	Label LblAyuTabla;
	private boolean alModificadas=false;
	//Para la tabla de reglas
	private ToolItem btnSaveReglas;
	private Table tblReglas;
	private ToolBar tbReglas;
	private ToolItem btnActReglas;
	/**
	 * Short titles shown on the rule table. The keys actually read and sent are the parallel
	 * entries of headerProp, so both arrays must keep the same length and order.
	 */
	final String[] headerReglas = new String[]{"Regla", "HAB", "DES.", "A/N", "RNG", "CUENTA","EMAILS", "T_ON", "REP." , "REC." ,"FA" , "FD","F_MOD"};
	/**
	 * Keys for each rule column, in column order. setItemtoRegla reads all thirteen, while the
	 * save path validates and sends only the first twelve, so FEULMOD is left out.
	 */
	final String[] headerProp = new String[]{"ID", "HAB", "DES", "AL_NV", "RNG", "CTA","EMAIL", "RETARDO", "REPETIR", "RECON" ,"F_AS" , "F_DES","FEULMOD"};
	final String[] tooltipsRegla = new String[]{"IDENTIFICADOR DE LA REGLA (NO SE PUEDE CAMBIAR)", "HABILITA O DESHABILITA LA REGLA", "DESCRIPCION", 
			"SI SE APLICA AL NUMERO DE ALARMA (\"A\") O AL NIVEL (\"N\")", "RANGOS n ES EL NUMERO DE ALARMA O NIVEL  (>n   , <n  , >=n , <=n , =n , n-N , n) ", 
			"CUENTA DE EMAIL DESDE EL QUE SE VAN A ENVIAR LOS EMAIL",
			"DESTINATARIOS DE LOS CORREOS SEPARADOS POR ; (ES DECIR PUNTO Y COMA) ", 
			"RETARDO A ENVIAR LA ALARMA HASTA QUE SE ENVIA EL EMAIL" ,
			"REPETIR EN MINUTOS DESDE QUE SE REALIZO LA ULTIMA VEZ" ,
			"SI QUEREMOS ENVIAR O NO EMAIL CUANDO LA ALARMA ESTA RECONOCIDAD O SILENCIADA", 
			"MANDAMOS EL EMAIL NADA MAS PRODUCIRSE LA ALARMA",
			"MANDAMOS UN EMAIL CUANDO SE DESACTIVA LA ALARMA","" };
	String[] valoresDefectoReglas = new String[]{"", "no", "descripcion", "A", "1", "cuenta","ejemplo@ejemplo.com" , "30", "60" , "no" ,"si" , "si",""};

	Label LblAyuReglas;
	private boolean reglasModificadas = false;
	Color cAlarmaHabil = cVerdeConectado;
	Color cReglaHabil = cVerdeConectado;
	Color cAlarmaInhabil = cGris03;
	private Image imagenActualizar;
	private Image imagenGuardar;
	private Image imagenActiva;
	/**
	 * Created in addListenerTabla. Its patrones array is indexed by column number to validate each
	 * rule cell when saving.
	 */
	private ListenerTablaReglas ltReglas;
	
	
	/**
	 * Releases the three lazily loaded images before the part itself. The isDisposed guards matter
	 * because the refresh buttons' dispose listeners may already have disposed the shared refresh
	 * image.
	 */
	public void dispose()
	{
		// Liberar recursos de imágenes manuales
        if (imagenActualizar != null && !imagenActualizar.isDisposed()) {
            imagenActualizar.dispose();
        }
        if (imagenGuardar != null && !imagenGuardar.isDisposed()) {
            imagenGuardar.dispose();
        }
        if (imagenActiva != null && !imagenActiva.isDisposed()) {
            imagenActiva.dispose();
        }
        super.dispose();

	}
	public void doSaveAlarmas() {
		//para guardar las modificaciones de alarmas 
		listenerModificaAlarmas();
	}
	
	public void doSaveReglas() {
		listenerModificaReglas();
		
	}
	
	/**
	 * Builds one string from every rule row whose first twelve cells each match their column
	 * pattern as a whole cell, as String.matches requires. A row with any failing cell is dropped
	 * silently rather than blocking the save. Pairs within a row are joined with %% and rows with
	 * ::, giving ID=Regla001%%HAB=si%%...::ID=Regla002%%.... The result is sent with code 48, and
	 * then every row is removed.
	 */
	private void listenerModificaReglas() {
		String stFinal ="";
		//Chequeo que todos las filas tengan contenidos correctos antes de generar la 
		//nueva lista de reglas serializadas y modificadas 
		
		for (int fila=0 ; fila < tblReglas.getItemCount() ; fila++)
		{
			TableItem ti = tblReglas.getItem(fila);
			boolean bFila=true;
			String stFila="";
			//Todas las columnas salvo la ultima poseen patrón
			for (int col=0 ;col<headerReglas.length-1; col++ )
			{	
				String valor = ti.getText(col);
				if (!valor.matches(ltReglas.patrones[col]))
				{
					// Stops at the first failing cell; the partly built stFila is then discarded.
					bFila=false;
					break;					
				}
				else
				{
					// A separator is added only once the row already has a pair, so the first pair
					// gets none.
					if (!stFila.isBlank() && !stFila.isEmpty())  //Para separar cada par de propiedades
						stFila+="%%";
					stFila = stFila + headerProp[col] + "=" + valor;
					System.out.println(stFila);
				}	
			}
			//Si todas las columnas han sido correctas , guardamos en el final
			if (bFila)
			{
				if (!stFinal.isBlank() && !stFinal.isEmpty())
					stFinal+="::";
				stFinal += stFila;					
			}
		}
		// If no row passes validation, stFinal stays empty and an empty payload is still sent.
		System.out.println("La final ("  +stFinal  + ")" );
		//Mandamos la cadena con las reglas
		navegador.getCliente().solicita((byte)48,stFinal.getBytes());	
		//vaciamos la tabla de reglas
		borraTablaReglas();
	}

	public void doSaveAs() {
	}

	/**
	 * Sends only rows whose data is Boolean.TRUE; rows created by addItemFinalTabla or filled by
	 * setItemtoAlarma carry false. Each selected row becomes a Properties block with id set to the
	 * row index and one key per header entry 1 to 5. Properties.store writes it together with a
	 * comment line and a date line. Blocks are joined with :: and sent with code 33, and
	 * borraTabla then blanks every row.
	 */
	private void listenerModificaAlarmas() {
		String resultado = "";
		boolean primer = true;
		for (int fila=0 ; fila < tbl.getItemCount() ; fila++)
		{	
			TableItem t = tbl.getItem(fila);
			if (t != null)
			{
				if (t.getData() instanceof Boolean) 
				{
					Boolean bModificada = (Boolean) t.getData();			
					if (bModificada)
					{
						Properties p = new Properties();
						p.put("id",fila+"");
						for (int col=1 ;col<header.length ; col++)
						{	
							String key= header[col];
							String valor = t.getText(col);
							// An empty cell falls back to its default; for example, an empty
							// minutos cell is sent as 15.
							if (valor == null || valor.isEmpty())
								valor = valoresDefecto[col];
							p.put(key, valor);
						}	

						if (!primer)
							resultado +="::";
						primer = false;			
						try (StringWriter sw = new StringWriter()){
							p.store(sw, "");
							resultado += sw.toString();
							sw.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				else
					continue;						
			}
		}

		navegador.getCliente().solicita((byte) 33,resultado.getBytes());			
		borraTabla();
	}

	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		setSite(site);
		setInput(input);
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Each half positions its toolbar and table by hand on resize, because neither composite gets
	 * a layout manager. The last two calls leave one empty rule row, Regla001, and create the
	 * pattern source that the rules save depends on.
	 */
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout(SWT.VERTICAL));
		display = parent.getDisplay();
		SashForm sashForm = new SashForm(parent, SWT.VERTICAL);

		Composite compSup = new Composite(sashForm,SWT.NONE);
		createToolBarSup(compSup);
		createTablaSup(compSup);
		//Si redimensionamos en vertical o en horizontal
		compSup.addListener(SWT.Resize, event -> {
		    // The table starts 30 pixels down, below the 30-pixel toolbar strip.
		    tbl.setBounds(0, 30, compSup.getBounds().width, compSup.getBounds().height-30);
		    tb.setBounds(0,0,compSup.getBounds().width,30);
		});
		
		Composite compInf = new Composite(sashForm,SWT.NONE);
		createToolBarInf(compInf);
		createTablaInf(compInf);
		//Si redimensionamos en vertical o en horizontal
		compInf.addListener(SWT.Resize, event -> {
		    tblReglas.setBounds(0, 25, compInf.getBounds().width, compInf.getBounds().height-30);
		    tbReglas.setBounds(0,0,compInf.getBounds().width,30);
		});
		
		addItemFinalTablaReglas();
		addListenerTabla();
	}

	/**
	 * Builds the thirteen rule columns with fixed pixel widths chosen by index. Clicking a column
	 * title copies its tooltip into LblAyuReglas, which createToolBarInf has already created.
	 */
	private void createTablaInf(Composite compInf) {
		tblReglas = new Table (compInf, SWT.BORDER);
		tblReglas.setHeaderVisible(true);
		tblReglas.setHeaderBackground(cAzulOlombino);
		tblReglas.setHeaderForeground(cNaranja);
		tblReglas.setLinesVisible(true);
		for (int i = 0; i < headerReglas.length; i++) {
			final TableColumn t = new TableColumn(tblReglas, SWT.NONE);
			t.setText(headerReglas[i]);
			t.setToolTipText(tooltipsRegla[i]);
			t.addListener(SWT.Selection, event -> 
			LblAyuReglas.setText(t.getToolTipText()));
			switch (i) {
			case 0 : t.setWidth(70);
			break;
			case 1 : t.setWidth(40);
			break;
			case 2 : t.setWidth(100);
			break;
			case 3 : t.setWidth(40);
			break;
			case 4 : t.setWidth(200);
			break;
			case 5 : t.setWidth(100);
			break;
			case 6 : t.setWidth(200);
			break;
			case 7 : t.setWidth(40);
			break;
			case 8 : t.setWidth(40);
			break;
			case 9 : t.setWidth(40);
			break;
			case 10 : t.setWidth(40);
			break;
			case 11 : t.setWidth(40);
			break;
			case 12 : t.setWidth(200);
			break;
			default : t.setWidth(100);
			}
		}
		tblReglas.redraw();
		createMenusTblReglas();
	}

	/**
	 * Pop-up menu: Nueva appends a rule row, and Eliminar clears the selected row instead of
	 * removing it.
	 */
	private void createMenusTblReglas()
	{
		Menu menuReglas = new Menu(tblReglas.getShell(), SWT.POP_UP);
		MenuItem miNvaFl = new MenuItem(menuReglas, SWT.PUSH);
		miNvaFl.setText("Nueva");
		MenuItem miDel = new MenuItem(menuReglas, SWT.PUSH);
		miDel.setText("Eliminar");
		tblReglas.setMenu(menuReglas);

		miNvaFl.addListener(SWT.Selection, e-> addItemFinalTablaReglas());

		miDel.addListener(SWT.Selection, e -> atiendeListenerEliminaAlarma());
	}
	/**
	 * Keeps the row so that rule ids stay tied to their position. Column 0 is rewritten as Regla
	 * plus the three-digit index+1, so row 4 becomes Regla005. Every other cell is blanked and the
	 * rules toolbar is flagged as modified. With no selection, nothing happens.
	 */
	private void atiendeListenerEliminaAlarma()
	{
		int index = tblReglas.getSelectionIndex();
		if (index<0) return;
		TableItem t = tblReglas.getItem(index);
		DecimalFormat d = new DecimalFormat("000");
		for (int col=0 ; col<headerReglas.length ; col++)
		{	
			if (col==0)
				t.setText("Regla"+d.format(index+1));
			else
				t.setText(col, "");
		}
		setDirtyReglas(true);
		
	}
	/**
	 * Six alarm columns with fixed widths. As in the rule table, a column click writes that
	 * column's tooltip into LblAyuTabla.
	 */
	private void createTablaSup(Composite sashSup) {
		tbl = new Table (sashSup, SWT.BORDER);
		tbl.setHeaderVisible(true);
		tbl.setHeaderBackground(cAzulOlombino);
		tbl.setHeaderForeground(cNaranja);
		tbl.setLinesVisible(true);
		for (int i = 0; i < header.length; i++) {
			final TableColumn t = new TableColumn(tbl, SWT.NONE);
			t.setText(header[i]);
			t.setToolTipText(tooltips[i]);
			t.addListener(SWT.Selection, event -> 
			LblAyuTabla.setText(t.getToolTipText()));
			switch (i) {
			case 0 : t.setWidth(100);
			break;
			case 1 : t.setWidth(100);
			break;
			case 2 : t.setWidth(500);
			break;
			case 3 : t.setWidth(100);
			break;
			case 4 : t.setWidth(100);
			break;
			case 5 : t.setWidth(100);
			break;
			}
		}
		tbl.redraw();
	}

	/**
	 * Crear la barra de herramientas de la parte SUPERIOR catalogador de alarmas
	 * @param parent
	 */
	private void createToolBarSup(Composite parent) {
		// Adds refresh and save buttons, then a separator item that hosts the help label. Save
		// starts disabled until setDirtyAlarmas(true) is called. The refresh and save images are
		// loaded once and shared with the rules toolbar.
		tb = new ToolBar(parent, SWT.BORDER | SWT.HORIZONTAL);
		tb.setLayout(new FillLayout());
		tb.setBackground(cAzulOlombino);
		{
			btnAct = new ToolItem(tb, SWT.PUSH | SWT.FLAT);
		
			if (imagenActualizar == null)
				imagenActualizar=getImage(display,"/icons/spgn/png/actualizarRojo.png16x16.png");
			btnAct.setToolTipText("REFRESCAR");
			btnAct.setImage(imagenActualizar);

			btnAct.addListener(SWT.Selection, e -> {

				if (getNavegador()==null)
				{
					setNavegador(null);
				}
				listenerSincroAlarmas();
			});
			
			btnSaveAlarmas = new ToolItem(tb, SWT.PUSH | SWT.FLAT);
			if (imagenGuardar == null)
				imagenGuardar=getImage(display,"/icons/spgn/informatica/diskete16x16.png");
			btnSaveAlarmas.setToolTipText("GUARDAR EN SCADA");
			btnSaveAlarmas.setImage(imagenGuardar);

			btnSaveAlarmas.addListener(SWT.Selection, e -> {

				if (getNavegador()==null)
				{
					setNavegador(null);
				}
				doSaveAlarmas();
			});
			btnSaveAlarmas.setEnabled(false);
			
			Composite labelContainer = new Composite(tb, SWT.NONE);
			labelContainer.setLayout(new GridLayout(1, false));
			LblAyuTabla = new Label(labelContainer, SWT.FLAT);
			LblAyuTabla.setText("Ayuda de Alarmas");
			LblAyuTabla.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

			ToolItem labelItem = new ToolItem(tb, SWT.SEPARATOR);
			labelItem.setControl(labelContainer);
			labelItem.setWidth(1000);
			// Disposing the button also disposes its image, the shared imagenActualizar; dispose()
			// checks isDisposed before releasing it again.
			btnAct.addDisposeListener(e -> { btnAct.getImage().dispose(); } );
		}
		tb.pack();
	}

	/**
	 * Crear toolbar parte inferior de la definicion de las reglas 
	 * @param parent Controlador padre que contendra la tabla de definicion de reglas
	 */
	private void createToolBarInf(Composite parent) {
		// Mirrors the upper toolbar for rules: refresh runs listenerSincroReglas and save runs
		// doSaveReglas. The save button stays disabled until setDirtyReglas(true) is called, and
		// images already loaded by the upper toolbar are reused.
		tbReglas = new ToolBar(parent, SWT.BORDER);
		tbReglas.setLayout(new FillLayout());
		tbReglas.setBackground(cAzulOlombino);
		btnActReglas = new ToolItem(tbReglas, SWT.PUSH | SWT.FLAT);
		if (imagenActualizar == null)
			imagenActualizar=getImage(display,"/icons/spgn/png/actualizarRojo.png16x16.png");
		btnActReglas.setToolTipText("REFRESCAR");
		btnActReglas.setImage(imagenActualizar);

		btnActReglas.addListener(SWT.Selection, e -> {

			if (getNavegador()==null)
			{
				setNavegador(null);
			}
			listenerSincroReglas();
		});
		
		btnSaveReglas = new ToolItem(tbReglas, SWT.PUSH | SWT.FLAT);
		if (imagenGuardar == null)
			imagenGuardar=getImage(display,"/icons/spgn/informatica/diskete16x16.png");
		btnSaveReglas.setToolTipText("GUARDAR EN SCADA");
		btnSaveReglas.setImage(imagenGuardar);

		btnSaveReglas.addListener(SWT.Selection, e -> {

			if (getNavegador()==null)
			{
				setNavegador(null);
			}
			doSaveReglas();
		});
		btnSaveReglas.setEnabled(false);
		
		Composite labelContainer = new Composite(tbReglas, SWT.NONE);
		labelContainer.setLayout(new GridLayout(1, false));
		LblAyuReglas = new Label(labelContainer, SWT.FLAT);
		LblAyuReglas.setText("Ayuda de Alarmas");
		LblAyuReglas.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

		ToolItem labelItem = new ToolItem(tbReglas, SWT.SEPARATOR);
		labelItem.setControl(labelContainer);
		labelItem.setWidth(1000);
		btnActReglas.addDisposeListener(e -> { btnActReglas.getImage().dispose(); } );
		tbReglas.pack();
	}

	/**
	 * Envio de solicitud de las reglas
	 */	
	private void listenerSincroReglas()
	{
		// The rows are removed straight away; setItemtoRegla appends them again as needed.
		navegador.getCliente().solicita((byte) 47,null);
	
		borraTablaReglas();		
	}

	/**
	 * Removes rows from the end, so the index passed to remove stays valid as the count shrinks.
	 */
	private void borraTablaReglas() {
		while (tblReglas.getItemCount() > 0) {
			tblReglas.remove(tblReglas.getItemCount() - 1);
		}
	}

	/**
	 * @param display Pantalla en la que se representara la imagen
	 * @param pathImg Ruta en la que se encuentra
	 * @return Imagen recuperada
	 */
	public Image getImage(final Display display, String pathImg) {
		// Loads a classpath resource relative to this class. Any failure, including a missing
		// resource, is rethrown unchecked with the path in the message.
		Image im=null;
		try {
			InputStream is = this.getClass().getResourceAsStream(pathImg);
			im = new Image(display, is);
			is.close();
			return im;
		} catch (Exception e) {
			throw new RuntimeException("Unable to load image with name ["+ pathImg + "]", e);
		}

	}

	/**
	 * Envio de solicitud de las alarmas
	 */
	private void listenerSincroAlarmas() {
		// Unlike the rule table, alarm rows are blanked rather than removed, and setItemtoAlarma
		// refills them by index.
		navegador.getCliente().solicita((byte) 32,null);
		borraTabla();
	}

	/**
	 * Keeps each row and its index in column 0, but clears the active icon and columns 1 to 5.
	 */
	private void borraTabla() {
		for (int fila=0 ; fila < tbl.getItemCount() ; fila++)
		{	
			TableItem t = tbl.getItem(fila);
			t.setImage(0,null);
			for (int col=1 ;col<header.length ; col++)
				t.setText(col,"");
		}
	}

	private VistaNavegador getNavegador() {
		return navegador;
	}

	public void setFocus() {
	}

	public void setNavegador(VistaNavegador navegador) {
		this.navegador = navegador;
	}

	/**
	 * Places a rule by the number after the five-character Regla prefix: ID Regla003 parses to 3
	 * and lands in row 2, with empty rows appended first if fewer than three exist. Every column
	 * is then set from its headerProp key, and the row is coloured cAlarmaHabil when HAB is si and
	 * cAlarmaInhabil otherwise. A missing ID returns at once; an unparsable number is printed and
	 * ignored.
	 */
	public void setItemtoRegla(Properties p) {
		// obtenemos primero el ID de la regla que tenemos que meter y controlar las excepciones
		
		String nombre = p.getProperty("ID");
		if (nombre==null)return;
		try {
			int id= Integer.parseInt(nombre.substring(5))-1;
			while (id>= tblReglas.getItemCount())
				addItemFinalTablaReglas();
			TableItem tI = tblReglas.getItem(id);
			tI.setData(false);
			for (int i=0 ; i< headerProp.length ; i++)
			{
				String prop = headerProp[i];
				String valor = (String) p.get(prop);
				tI.setText(i, valor);
				if (i==1) //Color de fondo segun este habilitada o no
				{
					if (valor.equals("si"))
						tI.setBackground(cAlarmaHabil);
					else
						tI.setBackground(cAlarmaInhabil);
				}	
			}			
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}			
	}
	
	/**
	 * Same scheme for alarms, except that id is the row index itself, so id 0 is the first row.
	 * When activa is true, the beacon icon (loaded once) is shown in column 0; any other value
	 * clears it, and a missing activa leaves it unchanged.
	 */
	public void setItemtoAlarma(Properties p) {
		// obtenemos primero el ID de la alarma que tenemos que meter y controlar las excepciones
		String idS =p.getProperty("id");
		String activa = p.getProperty("activa");
		if (idS==null)return;
		try {
			int id= Integer.parseInt(idS);
			while (id>= tbl.getItemCount())
				addItemFinalTabla();
			TableItem tI = tbl.getItem(id);
			tI.setData(false);
			if (activa!=null) {
				if (activa.equals("true")) {
					if (imagenActiva==null)
						imagenActiva = getImage(display,"/icons/spgn/png/baliza16x16.png");
					tI.setImage(0,imagenActiva);
				}else
					tI.setImage(0,null);
			}
			for (int i=1 ; i<header.length ; i++)
			{
				String valor = (String) p.get(header[i]);
				tI.setText(i, valor);
				if (i==1) //Color de fondo segun este habilitada o no
				{
					if (valor.equals("si"))
						tI.setBackground(cAlarmaHabil);
					else
						tI.setBackground(cAlarmaInhabil);
				}
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Escribir lineas en la tabla superior
	 */
	void addItemFinalTabla() {
		// Column 0 shows the row's own zero-based index, which is also the id sent on save.
		int pos= tbl.getItemCount();
		TableItem t = new TableItem(tbl,SWT.NONE,pos);
		t.setText(0,pos+"");
		t.setData(false);
	}

	/**
	 * Escribir lineas en la tabla abajo (reglas)
	 */
	void addItemFinalTablaReglas() {
		// The name comes from the one-based position padded to three digits, so pos 3 becomes
		// Regla004; this matches the parse in setItemtoRegla.
		DecimalFormat d = new DecimalFormat("000");
		int pos= tblReglas.getItemCount();
		TableItem t = new TableItem(tblReglas,SWT.NONE,pos);
		//El ID de la regla va en la columna 0 y es fijo e inamovible relacionado con la regla
		t.setText(0,"Regla"+d.format(pos+1));
		t.setData(false);
	}

	private void addListenerTabla() {
		//Sin editor de celdas en esta copia: el listener de reglas solo aporta los patrones con los que se validan al guardar
		ltReglas=new ListenerTablaReglas(tblReglas, null);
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
	@Override
	public void doSave(IProgressMonitor monitor) {
		
	}
	/**
	 * True enables the alarm save button and turns the toolbar cAmarilloPeligro; false disables it
	 * and restores cAzulOlombino.
	 */
	public void setDirtyAlarmas(boolean b) {
		btnSaveAlarmas.setEnabled(b);
		if (b)
			tb.setBackground(cAmarilloPeligro);
		else
			tb.setBackground(cAzulOlombino);
	}
	/**
	 * Same for the rules toolbar; the clear action calls it with true.
	 */
	public void setDirtyReglas(boolean b) {
		btnSaveReglas.setEnabled(b);
		if (b)
			tbReglas.setBackground(cAmarilloPeligro);
		else
			tbReglas.setBackground(cAzulOlombino);
		
	}
}
