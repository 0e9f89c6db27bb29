/*
 * Shows a modal window that lists a Properties map as a two-column name/class table, lets the user
 * edit any cell in place, and writes the rows back into that same Properties object on save. open
 * builds the table, adds one blank row for a new entry, attaches the click-to-edit behaviour from
 * ponListener, and then runs its own event loop. That loop blocks until one of the two buttons
 * disposes the shell, and the method then returns SWT.YES, SWT.NO or SWT.CANCEL.
 */
package velvalix.dialogos;

import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import velvalix.colores.Colores;

public class DialogoConectores {
	
	/**
	 * Stays SWT.CANCEL unless a button handler runs before the shell is disposed.
	 */
	int  valorRetornar = SWT.CANCEL;	

	Properties prop; 
	private Table tbl;

	public DialogoConectores( Properties p ){
		this.prop = p ;
	}

	public int open() {
		Point p = new Point(500, 330);
		final Display display = Display.getDefault();
		// Created with no parent shell, so the application-modal window stands on its own display.
		final Shell parent = new Shell(display, SWT.APPLICATION_MODAL);
		
		parent.setSize(p);
		parent.setMaximumSize(p);
		parent.setMinimumSize(p);

		tbl = new Table(parent, SWT.FULL_SELECTION|SWT.BORDER);
		tbl.setHeaderVisible(true);
		tbl.setLinesVisible(true);     			

		String[] cabeceras = { "NOMBRE","CLASE" };

		// The columns total 150 + 550 = 700 pixels, which is wider than the 480-pixel table set
		// below.
		for ( int i=0; i< cabeceras.length; i++){
			TableColumn t = new TableColumn(tbl, SWT.NULL);
			t.setText(cabeceras[i]);
			switch(i) {
			case 0:
				t.setWidth(150);
				break;
			case 1:
				t.setWidth(550);
				break;

			}

		}	
		tbl.setHeaderBackground(Colores.cGris02);


		tbl.setBounds(5, 5, 480, 290);
		tbl.redraw();

		// Casts each key and value to String, so a non-String entry in the Properties throws
		// ClassCastException here.
		for ( Map.Entry<Object,Object> e : this.prop.entrySet() ) {
			TableItem t = new TableItem(tbl, SWT.NULL);
			t.setText(0, (String) e.getKey());
			t.setText(1, (String) e.getValue());
		}

		// fila vacía para poder añadir un conector nuevo
		TableItem t = new TableItem(tbl, SWT.NULL);
		t.setText(0, "");
		t.setText(1, "");


		this.ponListener( tbl );

		final Button btnSi = new Button(parent, SWT.PUSH);
		btnSi.setText("GUARDAR");
		btnSi.setBounds(270, 295, 100, 30);
		btnSi.addListener(SWT.Selection, e->{
			valorRetornar=SWT.YES;

			// Every row with a non-empty name is put into the shared Properties, including the
			// blank row once it is filled. Entries are only added or overwritten and never
			// removed, so a renamed row leaves its old key in place.
			int filas = tbl.getItemCount();
			for (int i = 0; i< filas ; i++ ) {
				TableItem it = tbl.getItem(i);
				String key = it.getText(0);
				String value = it.getText(1);
				if ( ! (null == key || key.isEmpty()) ) {
					prop.put(key, value);
				}
			}
			
			// Disposing the shell ends the event loop in open, which then returns the value just
			// set.
			parent.dispose() ;
		});


		final Button btnNo = new Button(parent, SWT.PUSH);
		btnNo.setText("CANCELAR");
		btnNo.setBounds(375, 295, 100, 30);
		btnNo.addListener(SWT.Selection, e-> {
			valorRetornar = SWT.NO; 
			parent.dispose();
		});

		parent.open();

		while( ! parent.isDisposed() ) { 
			if ( ! display.readAndDispatch() ) display.sleep();
		}
		return valorRetornar;
	}

	// Permite editar una celda de la tabla al pulsar sobre ella
	private void ponListener( Table table) {
		// One editor is shared by all clicks; setEditor moves it onto whichever cell was hit.
		final TableEditor editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		table.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				Rectangle clientArea = table.getClientArea();
				Point pt = new Point(event.x, event.y);
				// Scans downward from the first visible row. It stops once a row has no column
				// inside the client area, since every later row is also off-screen.
				int index = table.getTopIndex();
				while (index < table.getItemCount()) {
					boolean visible = false;
					final TableItem item = table.getItem(index);
					for (int i = 0; i < table.getColumnCount(); i++) {
						Rectangle rect = item.getBounds(i);
						if (rect.contains(pt)) {
							final int column = i;
							// Each click creates a fresh Text over the cell, which is disposed on
							// focus loss, Return or Escape.
							final Text text = new Text(table, SWT.NONE);
							Listener textListener = new Listener() {
								public void handleEvent(final Event e) {
									switch (e.type) {
									case SWT.FocusOut:
										item.setText(column, text.getText());
										text.dispose();
										break;
									case SWT.Traverse:
										switch (e.detail) {
										// Return copies the text into the cell and falls through
										// to dispose it. Escape only disposes, so the cell keeps
										// its old text, and doit=false keeps the key from
										// traversing further.
										case SWT.TRAVERSE_RETURN:
											item.setText(column, text.getText());
											//FALL THROUGH
										case SWT.TRAVERSE_ESCAPE:
											text.dispose();
											e.doit = false;
										}
										break;
									}
								}
							};
							text.addListener(SWT.FocusOut, textListener);
							text.addListener(SWT.Traverse, textListener);
							editor.setEditor(text, item, i);
							text.setText(item.getText(i));
							text.selectAll();
							text.setFocus();
							// Only the first cell containing the click point is edited.
							return;
						}
						if (!visible && rect.intersects(clientArea)) {
							visible = true;
						}
					}
					if (!visible)
						return;
					index++;
				}
			}
		});
	}

}
