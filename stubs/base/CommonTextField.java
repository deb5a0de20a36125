// Stands in for the host platform's chat/text input field (base.CommonTextField); Stage's text-field
// sprites and Channel.initTextField use it.
package base;

import javax.swing.JTextField;

public class CommonTextField extends JTextField {
	private static final long serialVersionUID = 1L;

	public CommonTextField(String text) {
		super(text);
	}
}
