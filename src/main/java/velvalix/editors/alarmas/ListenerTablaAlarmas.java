/*
 * Opens in-place editors on cells of the alarms table and writes their results back into the row.
 * handleEvent matches a click point to a visible cell and, by column, places either a check button
 * that stores "si"/"no" or a text field checked against a regular expression. Committing a changed
 * value paints the row blue, sets its data to true and sets the editor's alarm dirty and modified
 * flags. Tab and Return then synthesize a mouse-down on the next or previous cell, so editing
 * moves across the table and appends rows when it runs past the last one.
 */
package velvalix.editors.alarmas;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import velvalix.colores.Colores;

public class ListenerTablaAlarmas implements Listener {

		Table			tbl;
		EditorAlarmas	ediAlarmas;

		public ListenerTablaAlarmas(Table tbl, EditorAlarmas l_editor)
		{
			this.tbl = tbl;
			ediAlarmas = l_editor;
		}

		@Override
		public void handleEvent(Event event)
		{
			// Identify the selected row
			Rectangle clientArea = tbl.getClientArea();
			Point pt = new Point(event.x, event.y);
			// Scanning starts at the first visible row. The loop ends at the first row whose
			// columns all lie outside the client area, so a click below the visible rows opens
			// nothing.
			int index = tbl.getTopIndex();
			while (index < tbl.getItemCount())
			{
				boolean visible = false;
				final TableItem item = tbl.getItem(index);
				// Column 0 is never hit-tested, so a click on it opens no editor.
				for (int i = 1; i < tbl.getColumnCount(); i++)
				{
					Rectangle rect = item.getBounds(i);
					if (rect.contains(pt))
					{
						tbl.showItem(item);
						// A new TableEditor is made for each click; the Dispose listener added in
						// each setup method disposes it together with its control.
						TableEditor editor = new TableEditor(tbl);
						editor.horizontalAlignment = SWT.LEFT;
						editor.grabHorizontal = true;

						final int column = i;
						switch (column)
						{
						case 1:
						case 4:
							setEditorCheck(editor, column, index, item, "si", "no");
							break;
						case 2:
							// Text may not contain &, < or >, nor the sequences "::" or "%%"; the
							// empty string matches.
							setEditorTexto(editor, column, index, item, "^(?!.*(::|%%))[^&<>]*$");
							break;
						case 3:
						case 5:
							// Only positive integers without a leading zero pass: "15" does, "015"
							// and "0" do not.
							setEditorTexto(editor, column, index, item, "^[1-9][0-9]*$");
							break;
						default:
							setEditorTexto(editor, column, index, item, "");
						}

						return;
					}
					if (!visible && rect.intersects(clientArea))
					{
						visible = true;
					}
				}
				if (!visible)
				{
					return;
				}
				index++;
			}
		}

		private void setEditorCheck(TableEditor editor, final int column, final int fila, final TableItem item, final String opcionSI, final String opcionNO)
		{
			Button btn = new Button(tbl, SWT.CHECK);

			// select the current type
			if (item.getText(column).trim().equals(opcionSI))
			{
				btn.setSelection(true);
			}
			else
			{
				btn.setSelection(false);
			}
         btn.getSelection();

         // oculta el texto de la celda mientras se edita
         if(item.getBackground() != null)
         {
            item.setForeground(column, item.getBackground());

         }
         else
         {
            item.setForeground(column, Colores.cBlanco);
         }


			Listener textListener = new Listener() {
				public void handleEvent(final Event e) {
					switch (e.type)
					{
					case SWT.FocusOut:
						ponValor(btn, item, column);
						btn.dispose();
                  item.setForeground(column,Colores.cNegro);
						break;

					case SWT.Traverse:
						switch (e.detail)
						{
						// Escape disposes the button without calling ponValor, so the cell keeps
						// its old value.
						case SWT.TRAVERSE_ESCAPE:
							btn.dispose();
							e.doit = false;
                     item.setForeground(column,Colores.cNegro);
							break;

						case SWT.TRAVERSE_TAB_NEXT:
							ponValor(btn, item, column);
							// ponValor runs before the move, and the button is disposed only after
							// the synthesized click has been delivered.
							disparaEventoCeldaSiguiente(column, fila);

							btn.dispose();
							e.doit = false;
                     item.setForeground(column,Colores.cNegro);
							break;

						case SWT.TRAVERSE_TAB_PREVIOUS:
							ponValor(btn, item, column);
							disparaEventoCeldaAnterior(column, fila);

							btn.dispose();
							e.doit = false;
                     item.setForeground(column,Colores.cNegro);
							break;
                  case SWT.TRAVERSE_RETURN:
                     ponValor(btn, item, column);
                     disparaEventoCeldaSiguiente(column, fila);
                     btn.dispose();
                     e.doit = false;
                     item.setForeground(column,Colores.cNegro);
                     break;
						}
						break;
					} // Switch Type
				}

				// Writes opcionSI or opcionNO only when the cell text differs, so closing an
				// unchanged check neither recolours the row nor sets the dirty flags.
				private void ponValor(final Button btn, final TableItem item, int columna)
				{
					boolean l_estado = btn.getSelection();

					if (l_estado)
					{
						// cambia el color solo si es diferente el valor
						if (!item.getText(columna).equals(opcionSI))
						{
							item.setBackground(Colores.cAzulConectado);
							item.setData(true);
							item.setText(columna, opcionSI);
							ediAlarmas.setDirtyAlarmas(true);
							ediAlarmas.setAlModificadas(true);
						}
					}
					else
					{
						// solo lo cambio si es diferente
						if (!item.getText(columna).equals(opcionNO))
						{
							item.setBackground(Colores.cAzulConectado);
							item.setData(true);
							item.setText(columna, opcionNO);
							ediAlarmas.setDirtyAlarmas(true);
							ediAlarmas.setAlModificadas(true);
						}
					}
				}
			};

			// Ties the per-click TableEditor to the button's lifetime.
			btn.addListener(SWT.Dispose, e -> editor.dispose());
			btn.addListener(SWT.FocusOut, textListener);
			btn.addListener(SWT.Traverse, textListener);
			editor.setEditor(btn, item, column);
			btn.setFocus();
		}

		/**
		 * Pone un editor de texto con un validador según el patrón indicado.
		 */
		private void setEditorTexto(TableEditor editor, final int column, final int fila, final TableItem item, final String patron)
		{
			final Text text = new Text(tbl, SWT.NONE);

			Listener textListener = new Listener() {
				public void handleEvent(final Event e) {
					switch (e.type)
					{
					case SWT.FocusOut:
						ponValor(item, text.getText(), column, patron);
						text.dispose();
						break;
					case SWT.Traverse:
						switch (e.detail)
						{
						case SWT.TRAVERSE_TAB_NEXT:
							ponValor(item, text.getText(), column, patron);
							disparaEventoCeldaSiguiente(column, fila);

							text.dispose();
							e.doit = false;
							break;
						case SWT.TRAVERSE_RETURN:
							ponValor(item, text.getText(), column, patron);
							disparaEventoCeldaSiguiente(column, fila);

							text.dispose();
							e.doit = false;
							break;
						case SWT.TRAVERSE_TAB_PREVIOUS:
							ponValor(item, text.getText(), column, patron);
							disparaEventoCeldaAnterior(column, fila);

							text.dispose();
							e.doit = false;
							break;
						case SWT.TRAVERSE_ESCAPE:
							text.dispose();
							e.doit = false;
							break;

						}
						break;
					}
				}

				// Invalid input is dropped when the cell already holds a value, but written as
				// typed when the cell is empty. An empty entry becomes valoresDefecto[column] only
				// if it gets past that check: in column 3 with "10" in the cell, clearing the
				// field fails the pattern and returns, keeping "10"; in column 2 the empty string
				// matches, so the default is written.
				private void ponValor(final TableItem item, String txt, final int column, String patron)
				{
					String l_textnuevo = txt;

					if (!txt.matches(patron))
					{
						// Obtengo el viejo valor si no está vacío al intentar poner un valor que no es correcto y si está vacío dejo el valor escrito.
						String valorAnterior;
						valorAnterior = item.getText(column);

						if (valorAnterior != null && !valorAnterior.isEmpty())
						{
							return;
						}
					}

					// Si el valor es vacío tomo el valor por defecto de la columna.
					if (txt.isEmpty())
					{

						l_textnuevo = ediAlarmas.valoresDefecto[column];
					}

					setTextoConDefecto(item, l_textnuevo, column);
				}

				private void setTextoConDefecto(final TableItem item, final String txt, final int columna)
				{

					// Equal text is not rewritten, so the row is marked modified only on a real
					// change.
					if (!txt.equals(item.getText(columna)))
					{

						item.setBackground(Colores.cAzulConectado);
						item.setData(true);
						ediAlarmas.setDirtyAlarmas(true);
						ediAlarmas.setAlModificadas(true);
						item.setText(columna, txt);
					}
					else
					{
						return;
					}

				}

			};

			text.addListener(SWT.Dispose, e -> editor.dispose());
			text.addListener(SWT.FocusOut, textListener);
			text.addListener(SWT.Traverse, textListener);
			// The field is placed on the cell, filled with its text and fully selected, so typing
			// replaces the old value.
			editor.setEditor(text, item, column);
			text.setText(item.getText(column));
			text.selectAll();
			text.setFocus();
			// Recolours the field on each key release: red while empty or not matching, white once
			// it matches. With an empty pattern the colour never changes.
			text.addListener(SWT.KeyUp, e -> {
				if (patron == null || patron.isEmpty())
				{
					return;
				}

				if (text.getText().length() == 0)
				{
					text.setBackground(Colores.cRojo);
				}
				else
				{
					String valor = text.getText();

					// For every column except 2, a full regex match alone decides the colour.
					if (column != 2)
					{
						if (valor.matches(patron))
						{
							text.setBackground(Colores.cBlanco);
							return;

						}
						else
						{
							text.setBackground(Colores.cRojo);
							return;
						}
					}

					// caso en el que estoy editando la descripción. Si no tuviera esta condición podriamos dejar vacía la
					// descripción ya que en el patron no se controla que haya texto vacío.
					if (valor.matches(patron) && !valor.trim().isEmpty())
					{
						text.setBackground(Colores.cBlanco);
					}
					else
					{
						text.setBackground(Colores.cRojo);
					}
				}
			});
		}

		/**
		 * Moves editing one cell right. After the last header column it wraps to column 1 of the
		 * next row; with six headers, column 5 of row 3 goes to column 1 of row 4.
		 */
		protected void disparaEventoCeldaSiguiente(int column, int fila)
		{
			int cNueva = column;
			int filaNueva = fila;

			// si la fila es la última la creo
			while (fila + 1 >= tbl.getItemCount())
			{
				ediAlarmas.addItemFinalTabla();
			}

			if (column < ediAlarmas.header.length - 1)
			{
				cNueva = column + 1;
			}
			else
			{
				cNueva = 1;
				filaNueva = fila + 1;
			}

			TableItem ti = tbl.getItem(filaNueva);
			// The target row is scrolled into view before its bounds are read, because hit-testing
			// only scans visible rows.
			tbl.showItem(ti);
			Rectangle r = ti.getBounds(cNueva);

			// A left-button MouseDown at the centre of the target cell goes to the table's
			// MouseDown listeners, the same path a real click takes.
			Event me = new Event();
			me.x = r.x + r.width / 2;
			me.y = r.y + r.height / 2;
			me.button = 1;

			tbl.notifyListeners(SWT.MouseDown, me);
		}

		/**
		 * Moves editing one cell left. From column 1 it goes to column 5 of the previous row; on
		 * row 0 it goes to column 5 of row 0.
		 */
		protected void disparaEventoCeldaAnterior(int column, int fila)
		{
			int cNueva = column;
			int filaNueva = fila;

			// si no estoy en la primera columna
			if (column >= 2)
			{
				cNueva = column - 1;
			}
			else
			{
				cNueva = 5;
				// si no estoy en la primer fila retrocedo una.
				if (fila > 0)
				{
					filaNueva = fila - 1;
				}
			}

			TableItem ti = tbl.getItem(filaNueva);
			tbl.showItem(ti);
			Rectangle r = ti.getBounds(cNueva);

			Event me = new Event();
			me.x = r.x + r.width / 2;
			me.y = r.y + r.height / 2;
			me.button = 1;

			tbl.notifyListeners(SWT.MouseDown, me);
		}

}
