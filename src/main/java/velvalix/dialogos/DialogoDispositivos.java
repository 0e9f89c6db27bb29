/*
 * Places a property-name label, a text field holding its value and Si/No buttons directly onto the
 * shell passed in, resizing that shell to a fixed 300x250. It then runs an event loop until the
 * shell is disposed and returns null.
 */
package velvalix.dialogos;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import velvalix.colores.Colores;

public class DialogoDispositivos extends Dialog {

	Shell parent;

	String propiedad = "";
	String valor = "";

	public DialogoDispositivos(Shell parent, int style, String propiedad, String valor) {
		// Adds trim and application modality to whatever style bits the caller passes.
		super(parent, style | SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		this.parent = parent;
		this.propiedad = propiedad;
		this.valor = valor;
	}

	public Object open() {
		Point p = new Point(300, 250);
		parent.setSize(300, 250);
		parent.setMaximumSize(p);
		parent.setMinimumSize(p);
		parent.setBackground(Colores.cGris02);
		// With no layout, the setBounds calls below are absolute pixel positions.
		parent.setLayout(null);

		Label l = new Label(parent, SWT.NONE);
		l.setBackground(Colores.cGris02);
		l.setForeground(Colores.cBlanco);
		l.setBounds(5, 5, 245, 20);
		l.setText(this.propiedad);
		Text t = new Text(parent, SWT.MULTI);
		t.setText(valor);
		t.setBounds(5, 30, 245, 20);

		final Button btnSi = new Button(parent, SWT.PUSH);
		btnSi.setText("Si");
		btnSi.setBounds(100, 65, 50, 30);

		final Button btnNo = new Button(parent, SWT.PUSH);
		btnNo.setText("No");
		btnNo.setBounds(200, 65, 50, 30);

		parent.open();
		Display display = parent.getDisplay();

		while (!parent.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		// Reached only after the parent shell is disposed, and the result is always null.
		return null;
	}

}
