/*
 * Puts one fixed text label into the parent composite once the framework calls postConstruct after
 * creating the part.
 */
package velvalix.parts;

import javax.annotation.PostConstruct;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ConetorSPGN {
	
	Label label;
	@PostConstruct
	public void postConstruct(Composite parent) {
		label=new Label(parent, SWT.NONE);
		label.setText("Es una prueba de como mostrar la vista en la pagina principal");
	}

}
