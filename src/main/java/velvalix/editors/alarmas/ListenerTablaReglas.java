/*
 * Opens in-place editors on cells of the rules table, checks text columns against a per-column
 * regular expression and writes accepted values back into the row. handleEvent maps a click point
 * to a cell and, by column, places either a check button that stores "si"/"no" or a text field
 * checked against patrones[column]; columns 0 and 13 get no editor. Every editor goes into one
 * TableEditor created in the constructor, so each new control takes the place of the previous one.
 * A committed change sets the row's data to true and sets the rule dirty and modified flags. Tab
 * and Return synthesize a click on the neighbouring cell and append rows past the end. isItemOk
 * checks a whole row against the same patterns.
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

public class ListenerTablaReglas implements Listener {
	Table tblReglas;
	EditorAlarmas ediAlarmas;
	/**
	 * One editor serves the whole table; each setEditor call moves it to the new control and cell.
	 */
	private TableEditor editorTabla;

	public ListenerTablaReglas(Table tbl, EditorAlarmas l_editor) {
		this.tblReglas = tbl;
		ediAlarmas = l_editor;
		editorTabla = new TableEditor(tbl);
	}

	/**
	 * Entry i is the pattern for column i, used both by the text editors and by isItemOk; the last
	 * entry is empty.
	 */
	String[] patrones = { "^Regla\\d{3,}$?", // correlativo
			"(?i)si|no", // SI/NO Vigente
			"^(?!.*(::|%%))[^&<>]*$", // Descripcion de la regla de correlación
			"^[AN]$", // A/N Agregar ó no.
			"^\\s*(?:\\d+-\\d+|\\d+|<=\\d+|>=\\d+|<\\d+|>\\d+)(?:\\s*;\\s*(?:\\d+-\\d+|\\d+|<=\\d+|>=\\d+|<\\d+|>\\d+))*\\s*$", // Cabecera.
			"^([A-Za-z])+([A-Za-z0-9])*$", // Departamento.
			"^([a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,})(;[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,})*$", // Correos
																														// separados
																														// por
																														// punto y coma.
			"^\\d+$", // segundos
			"^\\d+$", // mensaje
			"(?i)si|no", // normal
			"(?i)si|no", // l_e_guardia
			"(?i)si|no", // Deshabilitar alarmas equivalentes.
			"^^((?:[01]?\\d|2[0-4])-(?:[01]?\\d|2[0-4]))?$", // Rango de horas en el que es válida la regla.
			"" };

	@Override
	public void handleEvent(Event event) {
		// Identify the selected row
		TableEditor editor = editorTabla;
		// Alignment and width grabbing are reset on the shared editor on every click, before any
		// cell is located.
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		Rectangle clientArea = tblReglas.getClientArea();
		Point pt = new Point(event.x, event.y);
		// Scanning stops at the first row with no column inside the client area, so a click below
		// the visible rows is ignored.
		int index = tblReglas.getTopIndex();

		while (index < tblReglas.getItemCount()) {
			boolean visible = false;
			final TableItem item = tblReglas.getItem(index);
			// Column 0 is hit-tested too, so a click on it ends the scan without opening an
			// editor.
			for (int i = 0; i < tblReglas.getColumnCount(); i++) {
				Rectangle rect = item.getBounds(i);
				if (rect.contains(pt)) {
					tblReglas.showItem(item);

					final int column = i;
					switch (column) {
					case 0:
						break;
					case 1:
						setEditorCheck(editor, column, index, item, "si", "no");
						break;
					case 2:
						// Cases 2 to 8 and 12 pass patrones[i], which is the same as
						// patrones[column].
						setEditorTexto(editor, column, index, item, patrones[i]);
						break;
					case 3:
						setEditorTexto(editor, column, index, item, patrones[i]);
						break;
					case 4:
						setEditorTexto(editor, column, index, item, patrones[i]);
						break;
					case 5:
						setEditorTexto(editor, column, index, item, patrones[i]);
						break;
					case 6:
						setEditorTexto(editor, column, index, item, patrones[i]);
						break;
					case 7:
						setEditorTexto(editor, column, index, item, patrones[i]);
						break;
					case 8:
						setEditorTexto(editor, column, index, item, patrones[i]);
						break;
					case 9:
						setEditorCheck(editor, column, index, item, "si", "no");
						break;

					case 10:
						setEditorCheck(editor, column, index, item, "si", "no");
						break;
					case 11:
						setEditorCheck(editor, column, index, item, "si", "no");
						break;
					case 12:
						setEditorTexto(editor, column, index, item, patrones[i]);
						break;

					case 13:
						break;

					default:
						setEditorTexto(editor, column, index, item, "");
					}

					return;
				}
				if (!visible && rect.intersects(clientArea)) {
					visible = true;
				}
			}
			if (!visible) {
				return;
			}
			index++;
		}
	}

	private void setEditorCheck(TableEditor editor, final int column, final int fila, final TableItem item,
			final String opcionSI, final String opcionNO) {
		final Button btn = new Button(tblReglas, SWT.CHECK);

		// select the current type
		if (item.getText(column).trim().equals(opcionSI)) {
			btn.setSelection(true);
		} else {
			btn.setSelection(false);
		}

		Listener textListener = new Listener() {
			public void handleEvent(final Event e) {
				if (column == 11) {
					System.out.println("te tengo");
				}
				switch (e.type) {
				case SWT.FocusOut:
					ponValor(btn, item, column);
					btn.dispose();
					break;

				case SWT.Traverse:
					switch (e.detail) {
					// Escape disposes the button without storing, so the cell keeps its previous
					// text.
					case SWT.TRAVERSE_ESCAPE:
						btn.dispose();
						break;

					case SWT.TRAVERSE_TAB_NEXT:
						ponValor(btn, item, column);
						disparaEventoCeldaSiguiente(column, fila);

						btn.dispose();
						break;

					case SWT.TRAVERSE_TAB_PREVIOUS:
						ponValor(btn, item, column);
						disparaEventoCeldaAnterior(column, fila);

						btn.dispose();
						break;
					case SWT.TRAVERSE_RETURN:
						ponValor(btn, item, column);
						disparaEventoCeldaSiguiente(column, fila);
						btn.dispose();
						break;
					}
					break;
				} // Switch Type
			}

			private void ponValor(final Button btn, final TableItem item, int columna) {
				// A disposed item or button leaves the cell untouched, covering rows removed while
				// the check was open.
				if (item.isDisposed() || item == null || btn.isDisposed() || item == null) {
					return;
				}
				boolean l_estado = btn.getSelection();
				if (l_estado) {
					// solo lo cambio si es diferente el valor
					if (!item.getText(columna).equals(opcionSI)) {
						ediAlarmas.setDirtyReglas(true);
						ediAlarmas.setReglasModificadas(true);
						item.setData(true);
						item.setText(columna, opcionSI);
					}
				} else {
					// solo lo cambio si es diferente
					if (!item.getText(columna).equals(opcionNO)) {
						ediAlarmas.setDirtyReglas(true);
						ediAlarmas.setReglasModificadas(true);
						item.setData(true);
						item.setText(columna, opcionNO);
					}
				}
			}
		};

		btn.addListener(SWT.FocusOut, textListener);
		btn.addListener(SWT.Traverse, textListener);
		editor.setEditor(btn, item, column);
		btn.setFocus();
	}

	/**
	 * Matches cells 0 to headerReglas.length - 2, each against the pattern of the same index.
	 * matches needs the whole text to fit, so "SI" passes the case-insensitive si/no pattern but
	 * "si " does not. Any exception while reading or matching makes the row invalid.
	 */
	protected boolean isItemOk(TableItem item) {
		try {
			for (int i = 0; i < ediAlarmas.headerReglas.length - 1; i++) {
				String txt = item.getText(i);
				if (!txt.matches(patrones[i])) {
					System.out.println("El que no cuadra es el indice " + i);
					return false;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Pone un editor de texto con un validador según el patrón indicado.
	 */
	private void setEditorTexto(TableEditor editor, final int column, final int fila, final TableItem item,
			final String patron) {
		final Text text = new Text(tblReglas, SWT.NONE);

		Listener textListener = new Listener() {
			public void handleEvent(final Event e) {
				switch (e.type) {
				case SWT.FocusOut:
					ponValor(item, text.getText(), column, patron);
					text.dispose();
					break;
				case SWT.Traverse:
					switch (e.detail) {
					case SWT.TRAVERSE_TAB_NEXT:
						ponValor(item, text.getText(), column, patron);
						disparaEventoCeldaSiguiente(column, fila);

						text.dispose();
						break;
					case SWT.TRAVERSE_RETURN:
						ponValor(item, text.getText(), column, patron);
						disparaEventoCeldaSiguiente(column, fila);

						text.dispose();
						break;
					case SWT.TRAVERSE_TAB_PREVIOUS:
						ponValor(item, text.getText(), column, patron);
						disparaEventoCeldaAnterior(column, fila);

						text.dispose();
						break;
					case SWT.TRAVERSE_ESCAPE:
						text.dispose();
						break;

					}
					break;
				}
			}

			// Column 7 uses "^\\d+$". If the cell holds "30" and "3a" is typed, the match fails
			// and the old value stays; in an empty cell, "3a" is written as typed. Clearing a cell
			// that holds "30" also fails the match, so "30" is kept rather than the default.
			private void ponValor(final TableItem item, String txt, final int column, String patron) {
				String l_textnuevo = txt;
				if (item.isDisposed() || item == null) {
					return;
				}

				if (!txt.matches(patron)) {
					// Obtengo el viejo valor si no está vacío al intentar poner un valor que no es correcto y si está
					// vacío dejo el valor escrito.
					String valorAnterior;
					valorAnterior = item.getText(column);

					if (valorAnterior != null && !valorAnterior.isEmpty()) {
						return;
					}
				}

				// Si el valor es vacío tomo el valor por defecto de la columna.
				if (txt.isEmpty()) {

					// The column default comes from valoresDefectoReglas, indexed like patrones.
					l_textnuevo = ediAlarmas.valoresDefectoReglas[column];
				}
				// pongo el nuevo valor.
				setTextoConDefecto(item, l_textnuevo, column);
			}

			private void setTextoConDefecto(final TableItem item, String txt, final int columna) {
				if (!txt.equals(item.getText(columna))) {
					item.setData(true);
					ediAlarmas.setDirtyReglas(true);
					ediAlarmas.setReglasModificadas(true);
					item.setText(columna, txt);
				} else {
					return;
				}

			}

		};

		text.addListener(SWT.FocusOut, textListener);
		text.addListener(SWT.Traverse, textListener);
		// The field is placed on the cell, filled with its text and fully selected, so typing
		// replaces the old value.
		editor.setEditor(text, item, column);
		text.setText(item.getText(column));
		text.selectAll();
		text.setFocus();
		// Recolours on each key release: red while empty or not matching, white once valid. An
		// empty pattern leaves the colour alone.
		text.addListener(SWT.KeyUp, e -> {
			if (patron == null || patron.isEmpty()) {
				return;
			}

			if (text.getText().length() == 0) {
				text.setBackground(Colores.cRojo);
			} else {
				String valor = text.getText();

				// Every column other than 2 is coloured by the regex match alone.
				if (column != 2) {
					if (valor.matches(patron)) {
						text.setBackground(Colores.cBlanco);
						return;

					} else {
						text.setBackground(Colores.cRojo);
						return;
					}
				}

				// caso en el que estoy editando la descripción. Si no tuviera esta condición podriamos dejar vacía la
				// descripción ya que en el patron no se controla que haya texto vacío.
				if (valor.matches(patron) && !valor.trim().isEmpty()) {
					text.setBackground(Colores.cBlanco);
				} else {
					text.setBackground(Colores.cRojo);
				}
			}
		});
	}

	/**
	 * Moves editing one column right. After column headerReglas.length - 2 it wraps to column 1 of
	 * the next row; with 14 headers, column 12 wraps and column 13 is never reached.
	 */
	protected void disparaEventoCeldaSiguiente(int column, int fila) {
		int cNueva = column;
		int filaNueva = fila;

		// si la fila es la última la creo
		while (fila + 1 >= tblReglas.getItemCount()) {
			ediAlarmas.addItemFinalTablaReglas();
		}

		if (column < ediAlarmas.headerReglas.length - 2) {
			cNueva = column + 1;
		} else {
			cNueva = 1;
			filaNueva = fila + 1;
		}

		TableItem ti = tblReglas.getItem(filaNueva);
		tblReglas.showItem(ti);
		Rectangle r = ti.getBounds(cNueva);

		// A left-button MouseDown at the cell centre goes to the table's MouseDown listeners, the
		// same hit-test path as a real click.
		Event me = new Event();
		me.x = r.x + r.width / 2;
		me.y = r.y + r.height / 2;
		me.button = 1;

		tblReglas.notifyListeners(SWT.MouseDown, me);
	}

	/**
	 * Moves editing one column left while the column is 2 or more.
	 */
	protected void disparaEventoCeldaAnterior(int column, int fila) {
		int cNueva = column;
		int filaNueva = fila;

		// si no estoy en la primera columna
		if (column >= 2) {
			cNueva = column - 1;
		} else {
			// From column 0 or 1 the editor jumps to column 12, the last editable one. On row 0 it
			// stays on row 0.
			cNueva = 12;
			// si no estoy en la primera fila retrocedo una.
			if (fila > 0) {
				filaNueva = fila - 1;
			}
		}

		// The row is scrolled into view before its bounds are read, because hit-testing only scans
		// visible rows.
		TableItem ti = tblReglas.getItem(filaNueva);
		tblReglas.showItem(ti);
		Rectangle r = ti.getBounds(cNueva);

		Event me = new Event();
		me.x = r.x + r.width / 2;
		me.y = r.y + r.height / 2;
		me.button = 1;

		tblReglas.notifyListeners(SWT.MouseDown, me);
	}

}
