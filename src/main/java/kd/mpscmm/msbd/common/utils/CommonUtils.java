/*
 * Static helpers for emptiness tests, content hashing, list chunking and deciding whether a field
 * change event carries a real change. isRealChanged runs both values through normalize before
 * comparing, so entity references and empty strings are reduced to comparable forms first.
 */
package kd.mpscmm.msbd.common.utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

public class CommonUtils {

	/**
	 * True for null, a blank string, an empty collection or map, and a zero-length array.
	 */
	public static boolean isNull(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			// The text is trimmed first, so a string of only spaces also counts as null.
			return o.toString().trim().isEmpty();
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		// Any other non-array object, such as a number, is never null here.
		return o.getClass().isArray() && Array.getLength(o) == 0;
	}

	/**
	 * The Base64 text of the SHA-256 hash of the string's UTF-8 bytes: equal strings give equal keys.
	 */
	public static String getSHA256Base64Str(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return Base64.getEncoder().encodeToString(digest.digest(str.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this wraps a case not expected to
			// occur.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Consecutive chunks of size elements; the last chunk may be shorter.
	 */
	public static <T> List<List<T>> partition(List<T> list, int size) {
		List<List<T>> parts = new ArrayList<>();
		// size must be positive. Example: five elements with size 2 give [a, b], [c, d], [e].
		for (int i = 0; i < list.size(); i += size) {
			// Copied out of the subList view, so later changes to list do not reach the chunks.
			parts.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
		}
		return parts;
	}

	/**
	 * Whether the value really changed: null and an empty string count as equal, data entities are compared
	 * by primary key and decimals by value.
	 */
	public static boolean isRealChanged(ChangeData changeData) {
		Object oldValue = normalize(changeData.getOldValue());
		Object newValue = normalize(changeData.getNewValue());
		if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
			// compareTo ignores scale, so 1.50 against 1.5 is no change, where equals would report
			// one.
			return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) != 0;
		}
		return !Objects.equals(oldValue, newValue);
	}

	private static Object normalize(Object value) {
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		// Example: an old value of "" and a new value of null both become null, so isRealChanged
		// returns false.
		return "".equals(value) ? null : value;
	}
}
