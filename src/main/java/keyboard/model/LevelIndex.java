/*
 * Keeps three levels of TextSpan lists, where each span on level 1 or 2 covers an inclusive
 * from..to index range of spans on the level below and caches their joined text, plus one cursor
 * per level. Insertions and replacements are made at a level's cursor, then syncLevel carries the
 * change upward by extending, merging or creating parent spans and shifting the indices of later
 * parents. Removals through normalizeRange cut the covered ranges out of the lower levels and trim
 * or drop the overlapping parents above. Each public editing method ends with setCursor, which
 * keeps the three cursors pointing at matching positions.
 */
package keyboard.model;

import java.util.ArrayList;
import java.util.List;

public class LevelIndex {

	/**
	 * Holds one list per level, 0 to 2; it is assigned only in the constructor and clear only
	 * empties the lists.
	 */
	private List levels;

	/**
	 * Holds the insertion index for each level; setCursor keeps it within 0..size of that level.
	 */
	private int[] cursors;

	public LevelIndex() {
		super();
		levels = new ArrayList(3);
		cursors = new int[3];
		for (int i = 0; i < 3; i++) {
			levels.add(i, new ArrayList());
			cursors[i] = 0;
		}
	}

	/**
	 * Deletes spans firstSpan..lastSpan of the given level and the lower spans they cover, then
	 * repairs the levels above. Example: level 0 holds a,b,c,d and level 1 holds [0..1],[2..3];
	 * removing level-0 index 1 finds no exact parent match, so [2..3] shifts to [1..2], [0..1] is
	 * replaced by [0..0] through replaceRange, and the method returns.
	 */
	private void normalizeRange(int level, int firstSpan, int lastSpan) {
		int[] first = new int[3];
		int[] last = new int[3];
		// -1 marks a level whose range is still unknown; level 0 is always set by the branches
		// below, so the overlap scan can safely read level j-1.
		first[0] = first[1] = first[2] = last[0] = last[1] = last[2] = -1;

		List l2 = (List) levels.get(2);
		List l1 = (List) levels.get(1);

		if (level == 2) {
			first[2] = firstSpan;
			last[2] = lastSpan;
			first[1] = ((TextSpan) l2.get(firstSpan)).from;
			last[1] = ((TextSpan) l2.get(lastSpan)).to;
			first[0] = ((TextSpan) l1.get(first[1])).from;
			last[0] = ((TextSpan) l1.get(last[1])).to;
		}
		else if (level == 1) {
			first[1] = firstSpan;
			last[1] = lastSpan;
			first[0] = ((TextSpan) l1.get(firstSpan)).from;
			last[0] = ((TextSpan) l1.get(lastSpan)).to;
		}
		else {
			first[0] = firstSpan;
			last[0] = lastSpan;
		}

		// shift starts as the number of spans removed at the requested level and is reset after
		// each level to the number removed there, which is how far the next level's indices must
		// drop.
		int shift = lastSpan - firstSpan + 1;

		for (int j = 0; j < 3; j++) {

			if (first[j] < 0) {
				// find the spans of this level that overlap the range of the level below
				List l = (List) levels.get(j);
				int groupFrom = -1;
				int groupTo = -1;
				for (int i = 0; i < l.size(); i++) {
					TextSpan span = (TextSpan) l.get(i);
					if (span.from >= first[j - 1] && span.from <= last[j - 1] || span.to >= first[j - 1]
						&& span.to <= last[j - 1]) {
						if (first[j] < 0) {
							first[j] = i;
							groupFrom = span.from;
						}
						last[j] = i;
						groupTo = span.to;
					}
					else if (span.from <= first[j - 1] && span.to >= last[j - 1]) {
						first[j] = i;
						last[j] = i;
						groupTo = span.to;
						groupFrom = span.from;
						break;
					}
					else if (span.from > last[j - 1]) {
						break;
					}
				}

				// An exact match means the covering parents go away whole; otherwise the first
				// parent is kept and shrunk by shift, and because replaceRange already syncs the
				// levels above, the loop ends here.
				if (groupFrom == first[j - 1] && groupTo == last[j - 1]) {
					shiftAndRemove(j, first[j], last[j], shift);
				}
				else {
					shiftAndRemove(j, first[j] + 1, last[j], shift);
					TextSpan[] span = new TextSpan[1];
					span[0] = new TextSpan(this.getText(j - 1, groupFrom, groupTo - shift), groupFrom, groupTo - shift);
					this.replaceRange(j, span, first[j], first[j]);
					return;
				}
			}
			else {
				shiftAndRemove(j, first[j], last[j], shift);
			}

			shift = last[j] - first[j] + 1;
		}
	}

	/**
	 * Later spans are shifted before the range is removed, so index groupTo+1 still names the
	 * first span after the group; an empty range (groupTo < groupFrom) only shifts.
	 */
	private void shiftAndRemove(int level, int groupFrom, int groupTo, int shift) {
		List l = (List) levels.get(level);
		if (shift != 0) {
			for (int i = groupTo + 1; i < l.size(); i++) {
				TextSpan span = (TextSpan) l.get(i);
				span.from -= shift;
				span.to -= shift;
			}
		}
		if (groupTo >= groupFrom) {
			l.subList(groupFrom, groupTo + 1).clear();
		}
	}
	
	/**
	 * An out-of-range spanFrom means append, and an out-of-range spanTo means a pure insert that
	 * removes nothing. Adding the array in reverse at one index keeps its order, and syncLevel
	 * receives the added and removed counts.
	 */
	private void replaceRange(int level, TextSpan[] span, int spanFrom, int spanTo) {
		List l = (List) levels.get(level);
		if (spanFrom < 0 || spanFrom > l.size()) {
			spanFrom = l.size();
		}
		if (spanTo < 0 || spanTo > l.size()) {
			spanTo = spanFrom - 1;
		}
		if (spanTo >= spanFrom) {
			l.subList(spanFrom, spanTo + 1).clear();
		}
		for (int i = span.length - 1; i >= 0; i--) {
			l.add(spanFrom, span[i]);
		}
		syncLevel(level, spanFrom, span.length, spanTo - spanFrom + 1);
	}
	
	/**
	 * Returns the index of the level+1 span whose inclusive range holds cursor, 0 for cursor 0, or
	 * the size of level+1 when no span holds it.
	 */
	private int findIndexContaining(int level, int cursor) {
		if (cursor == 0) {
			return 0;
		}
		else {
			int index = 0;
			List l = (List) levels.get(level + 1);
			for (index = 0; index < l.size(); index++) {
				TextSpan span = (TextSpan) l.get(index);
				if (span.from <= cursor && cursor <= span.to) {
					break;
				}
			}
			return index;
		}
	}
	
	/**
	 * Rebuilds level+1 after numAdded spans replaced numRemoved spans at index from in level, then
	 * recurses until level 2.
	 */
	private void syncLevel(int level, int from, int numAdded, int numRemoved) {

		if (level >= 2) return;

		List l = (List) levels.get(level + 1);

		// With no parents yet, a single parent covering the whole level is created.
		if (l.isEmpty()) {
			l.add(new TextSpan(this.getLevelText(level), 0, ((List) levels.get(level)).size() - 1));			
			syncLevel(level + 1, 0, 1, 0); // appending
		}
		else { 

			int lfrom = -1, lto = -1;

			// to and rto are the last added and the last removed indices; a count of zero
			// collapses each of them to from.
			int to = from + (numAdded == 0 ? 0 : numAdded - 1);
			int rto = from + (numRemoved == 0 ? 0 : numRemoved - 1);

			// An edit past the last parent's end extends that parent rather than starting a new
			// one.
			if (((TextSpan) l.get(l.size() - 1)).to < from) {
				((TextSpan) l.get(l.size() - 1)).to = to; // appending
				((TextSpan) l.get(l.size() - 1)).string = this.getText(level, ((TextSpan) l
					.get(l.size() - 1)).from, to);
				syncLevel(level + 1, l.size() - 1, 1, 1);
				return;
			}

			int i = 0;
			for (i = 0; i < l.size(); i++) {
				TextSpan span = (TextSpan) l.get(i);
				if (span.from <= from) {
					// An insert exactly at a parent's start joins the previous parent; at index 0
					// this leaves lfrom at -1, so a new front parent is made below.
					if (numRemoved == 0 && span.from == from) { // insert before the beginning
						i--;
						lfrom = i;
						lto = i;
						break;
					}
					if (span.to < rto) {
						lfrom = i;
						lto = i;
						continue;
					}
					lfrom = i;
					lto = i;
					break;
				}
				else {
					// A later parent reaching past rto is the last one merged; parents lying
					// wholly inside the removed range are absorbed.
					if (span.to > rto) {
						lto = i;
						break;
					}
					if (lfrom < 0) {
						lfrom = i;
					}
					lto = i;
					continue;
				}

			}

			// shift is the net change in child count; e.g. 1 added and 2 removed moves every later
			// parent's from and to by -1.
			int shift = numAdded - numRemoved;
			TextSpan span;

			if (lfrom >= 0) {
				span = (TextSpan) l.get(lfrom);
				int spanTo = span.to;
				i = lfrom + 1;
				// Merges parents lfrom+1..lto into lfrom; removing repeatedly at the same index i
				// works because the list closes up after each removal.
				for (int t = i; t <= lto; t++) {
					span = (TextSpan) l.get(i);
					if (spanTo < span.to) spanTo = span.to;
					l.remove(i);
				}
				span = (TextSpan) l.get(lfrom);
				// Example: the merged parent ends at 5 and one child is inserted at 3 with none
				// removed, so to is 3 and the end becomes 5+1=6.
				to = spanTo < to ? to : spanTo + shift;
				span.to = to;
				span.string = this.getText(level, span.from, to);
				for (; i < l.size(); i++) {
					span = (TextSpan) l.get(i);
					span.from += shift;
					span.to += shift;
				}
				// The merged parent replaced lto-lfrom+1 parents, and that count is passed up as
				// the removed count.
				syncLevel(level + 1, lfrom, 1, lto - lfrom + 1);
			}
			else {
				l.add(0, new TextSpan(this.getText(level, from, to), from, to));
				for (i = 1; i < l.size(); i++) {
					span = (TextSpan) l.get(i);
					span.from += shift;
					span.to += shift;
				}
				syncLevel(level + 1, 0, 1, 0);
			}

		}
	}
	
	public int getCursor(int level) {
		return cursors[level];
	}
	
	/**
	 * Removes one span through normalizeRange: the span before the cursor when going left, or the
	 * span at the cursor when going right. Nothing happens at either end. Returns the level's size
	 * afterwards.
	 */
	public int moveCursor(int level, boolean right) {

		int cursor = cursors[level];
		List l = (List) levels.get(level);

		if (!right && cursor > 0) {
			cursor--;
			normalizeRange(level, cursor, cursor);
			setCursor(level, cursor);
		}
		else if (right && cursor < l.size()) {
			normalizeRange(level, cursor, cursor);
			setCursor(level, cursor);
		}

		return l.size();
	}
	
	public TextSpan getSpan(int level, int index) {
		try {
			List l = (List) levels.get(level);
			// A negative index selects the last span; an index past the end or an invalid level
			// gives null.
			if (index < 0) index = l.size() - 1;
			if (index < l.size() && index >= 0) {
				return (TextSpan) l.get(index);
			}
		}
		catch (Exception ex) {
		}
		return null;
	}
	
	public void clear() {
		for (int i = 0; i < 3; i++) {
			List l = (List) levels.get(i);
			l.clear();
			cursors[i] = 0;
		}
	}

	/**
	 * Inserts span at the level's cursor, then adds a one-child parent for it on each level up to
	 * lastLevel and shifts the later parents there by one. syncLevel then updates the levels above
	 * lastLevel, and setCursor realigns the other cursors.
	 */
	public void insertSpan(int level, int lastLevel, TextSpan span) {
		((List) levels.get(level)).add(cursors[level], span);
		cursors[level]++;
		
		for (int l = level + 1; l <= lastLevel; l++) {
			int index = cursors[l - 1] - 1;
			TextSpan newSpan = new TextSpan(span.string, index, index);
			
			List l2 = (List) levels.get(l);
			l2.add(cursors[l], newSpan);

			cursors[l]++;
			for (int i = cursors[l]; i < l2.size(); i++) {
				TextSpan s = (TextSpan) l2.get(i);
				s.from++;
				s.to++;
			}
		}

		int cursor = cursors[lastLevel];
		syncLevel(lastLevel, cursor - 1, 1, 0);
		this.setCursor(lastLevel, cursor);
	}
	
	/**
	 * Replaces the lengthToReplace spans just before the cursor and leaves the cursor after the
	 * new ones; e.g. cursor 5 with two spans replaced by three gives range 3..4 and cursor 6. A
	 * length of zero is a plain insert.
	 */
	public void replaceSpans(int level, TextSpan[] span, int lengthToReplace) {
		int cursor = cursors[level];
		replaceRange(level, span, cursor - lengthToReplace, cursor - 1);
		setCursor(level, cursor + span.length - lengthToReplace);
	}
		
	/**
	 * Joins the strings of spans from..to inclusive; from > to gives an empty string, and any
	 * failure, such as an index past the end, returns null instead of partial text.
	 */
	public String getText(int level, int from, int to) {
		try {
			StringBuilder result = new StringBuilder();
			List l = (List) levels.get(level);
			for (int i = from; i <= to; i++) {
				result.append(((TextSpan) l.get(i)).string);
			}
			return result.toString();
		}
		catch (Exception ex) {
		}
		return null;
	}
	
	public List getLevel(int level) {
		try {
			return (List) levels.get(level);
		}
		catch (Exception ex) {
		}
		return null;
	}
	
	public int getLevelSize(int level) {
		return ((List) levels.get(level)).size();
	}

	/**
	 * Clamps cursor to 0..size and derives the other two cursors. A higher level's cursor is the
	 * index of the parent holding the position. A lower level's cursor is the position just after
	 * the preceding parent's last child. Returns the clamped value.
	 */
	public int setCursor(int level, int cursor) {

		if (cursor > ((List) levels.get(level)).size()) {
			cursor = ((List) levels.get(level)).size();
		}

		if (cursor < 0) {
			cursor = 0;
		}
		if (level == 0) {
			cursors[0] = cursor;
			cursors[1] = findIndexContaining(0, cursor);
			cursors[2] = findIndexContaining(1, cursors[1]);
		}
		else if (level == 1) {
			cursors[2] = findIndexContaining(1, cursor);
			cursors[1] = cursor;
			cursors[0] = cursor > 0 ? ((TextSpan) ((List) levels.get(1)).get(cursor - 1)).to + 1 : 0;
		}
		else {
			cursors[2] = cursor;
			cursors[1] = cursor > 0 ? ((TextSpan) ((List) levels.get(2)).get(cursor - 1)).to + 1 : 0;
			cursors[0] = cursors[1] > 0 ? ((TextSpan) ((List) levels.get(1)).get(cursors[1] - 1)).to + 1
				: 0;
		}

		return cursor;
	}

	/**
	 * An empty level yields an empty string because the range 0..-1 has no spans.
	 */
	public String getLevelText(int level) {
		return this.getText(level, 0, ((List) levels.get(level)).size() - 1);
	}
		
}
