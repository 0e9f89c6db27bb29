/*
 * Opens a modal dialog that asks for an old and a new user name and password, laid out as
 * label/field pairs in a two-column grid on a child shell of the parent. open places the shell at
 * the point given to the constructor and blocks in an event loop until the shell is disposed.
 * Pressing Cambiar copies the four fields into the result array before closing the shell.
 */
package velvalix.dialogos;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DialogoLogin extends Dialog {

	/**
	 * Order is old user, old password, new user, new password. Entries stay null if the shell
	 * closes without Cambiar, and a second open reuses and overwrites this same array.
	 */
	String resultado[] = new String[4];
	Point p;

	public DialogoLogin(Shell parent, Point p) {
		super(parent);
		this.p = p;
	}

	public String[] open() {
		Shell shell = new Shell(getParent(), SWT.DIALOG_TRIM|SWT.APPLICATION_MODAL);
		shell.setText("Cambio de login");
		// Two columns put each label in the first cell and its field in the second. The fields
		// grab horizontal space, so they stretch across the remaining width.
		shell.setLayout(new GridLayout(2, false));

		Label lblEtiquetaUsuarioAntiguo = new Label(shell, SWT.NONE);
		lblEtiquetaUsuarioAntiguo.setText("Usuario Anterior:");

		Text userText = new Text(shell, SWT.BORDER);
		userText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblEtiquetaPasswordAntiguo = new Label(shell, SWT.NONE);
		lblEtiquetaPasswordAntiguo.setText("Clave Anterior :");

		Text passText = new Text(shell, SWT.BORDER | SWT.PASSWORD );
		passText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));


		Label lblEtiquetaUsuarioNuevo = new Label(shell, SWT.NONE);
		lblEtiquetaUsuarioNuevo.setText("Usuario Nuevo:");

		Text userTextN = new Text(shell, SWT.BORDER);
		userTextN.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblEtiquetaPasswordNuevo = new Label(shell, SWT.NONE);
		lblEtiquetaPasswordNuevo.setText("Clave Nueva :");

		Text passTextN = new Text(shell, SWT.BORDER | SWT.PASSWORD );
		passTextN.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));



		// Falls into the next grid cell, which is the first column of a new row.
		Button loginButton = new Button(shell, SWT.PUSH );
		loginButton.setText("Cambiar");
		loginButton.addListener(SWT.Selection, e->{
			resultado[0] = userText.getText();
			resultado[1] = passText.getText();
			resultado[2] = userTextN.getText();
			resultado[3] = passTextN.getText();
			shell.dispose();
		});

		// p fixes only the top-left corner; the size is always 300x200.
		shell.setBounds(p.x, p.y, 300, 200);
		shell.open();

		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {

			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return resultado;
	}
}
