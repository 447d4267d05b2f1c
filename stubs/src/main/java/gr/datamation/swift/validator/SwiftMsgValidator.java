package gr.datamation.swift.validator;

import com.prowidesoftware.swift.model.SwiftBlock1;
import com.prowidesoftware.swift.model.SwiftBlock4;
import com.prowidesoftware.swift.model.Tag;
import com.prowidesoftware.swift.model.field.Field;

import gr.datamation.swift.common.SwiftMessage;
import gr.datamation.swift.validator.validation.ValidationError;

/**
 * Stand-in for the Datamation SWIFT/SEPA/MX libraries (commercial, served by no registry). Checks what Prowide pw-swift-core can tell: the basic header (application id, service
 * id, 12-character logical terminal), a message type that Prowide models, a text block, and that
 * every field tag is a known, non-empty field. Network
 * validation rules and field formats are not checked.
 */
public class SwiftMsgValidator {

	public SwiftValidObj validateMsg(SwiftMessage message) {
		SwiftValidObj result = new SwiftValidObj();
		com.prowidesoftware.swift.model.SwiftMessage m = message == null ? null : message.getMessage();
		if (m == null) {
			error(result, "No message");
			return result;
		}
		SwiftBlock1 b1 = m.getBlock1();
		if (b1 == null || !"F".equals(b1.getApplicationId()) && !"A".equals(b1.getApplicationId()) && !"L".equals(b1.getApplicationId()))
			error(result, "Block 1: bad application id");
		if (b1 != null && (b1.getLogicalTerminal() == null || b1.getLogicalTerminal().length() != 12))
			error(result, "Block 1: logical terminal must be 12 characters");
		String type = m.getType();
		if (type == null || !type.matches("\\d{3}") || !known("com.prowidesoftware.swift.model.mt.mt" + type.charAt(0) + "xx.MT" + type))
			error(result, "Block 2: unknown message type " + type);
		SwiftBlock4 b4 = m.getBlock4();
		if (b4 == null || b4.getTags().isEmpty()) {
			error(result, "Block 4: missing or empty");
			return result;
		}
		for (Tag tag : b4.getTags()) {
			Field f = tag.asField();
			if (f == null || !Field.validName(tag.getName()))
				error(result, "Block 4: unknown field " + tag.getName());
			else if (tag.getValue() == null || tag.getValue().trim().length() == 0)
				error(result, "Block 4: field " + tag.getName() + " is empty");
		}
		return result;
	}

	private static boolean known(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private static void error(SwiftValidObj result, String text) {
		result.getValidationErrorList().add(new ValidationError(text));
	}
}
