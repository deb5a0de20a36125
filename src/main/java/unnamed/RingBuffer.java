package unnamed;

import solravan.datastructure.UndoStack$NullPointerException;

/**
 * Ringpuffer fester Länge: ist er voll, wird der älteste Eintrag überschrieben.
 * 
 * @param <T>
 *            Der Typ der Variablen, die im Puffer gespeichert werden
 */
public class RingBuffer<T> {

	/**
	 * Der Puffer an sich, arbeitet als Array with wraparound
	 */
	private Object[] buffer;

	/**
	 * Index des aktuellen Elements; von hier wird gelesen, dahinter wird als nächstes geschrieben.
	 */
	private int index;

	/**
	 * Erstellt einen neuen Puffer der Länge <code>maxlength</code>
	 * 
	 * @param maxlength
	 *            Die maximale Anzahl an zu speichernden Elementen
	 */
	public RingBuffer(int maxlength) {
		buffer = new Object[maxlength];
		// Starting at the last slot makes the first push wrap to slot 0. With length 3, index 2
		// becomes 0. A length of 0 makes push fail on the modulo.
		index = maxlength - 1;
	}

	/**
	 * Schreibt ein neues Element in den Puffer, verhindert, dass null-Pointer gespeichert werden.
	 * 
	 * @param item
	 *            Das zu schreibende Element
	 */
	public synchronized void push(T item) {
		if (item != null) {
			// Once full, this overwrites the oldest entry. With length 3, the fourth push lands in
			// slot 0.
			index = ((index + 1) % buffer.length);
			buffer[index] = item;
		}
	}

	/**
	 * Gibt das gerade aktuelle Element zurück
	 * 
	 * @return null, wenn der Puffer leer ist, andernfalls den obersten Eintrag
	 */
	public synchronized T peek() {
		try {
			@SuppressWarnings("unchecked")
			T returnValue = (T) buffer[index];
			return returnValue;
		} catch (UndoStack$NullPointerException n) {
			return null;
		}
	}

	/**
	 * Entfernt das aktuelle Element und gibt dieses zurück.
	 * 
	 * @return Das vorher aktuelle Element
	 */
	public synchronized T pop() {
		@SuppressWarnings("unchecked")
		T item = (T) buffer[index];
		// The slot is cleared so it reads as empty later. The index steps back and wraps from 0 to
		// the last slot.
		buffer[index] = null;
		--index;
		if (index < 0) {
			index = buffer.length - 1;
		}
		return item;
	}
}
