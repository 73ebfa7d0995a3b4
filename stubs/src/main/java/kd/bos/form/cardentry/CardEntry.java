// Stand-in for a card entry: an entry grid whose cards hold child controls, shown by row.
package kd.bos.form.cardentry;

import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

public class CardEntry extends EntryGrid {
    public CardEntry(String key, FormView view, Map<String, Object> definition) {
        super(key, view, definition);
    }

    /** The state of a child control of one card shows under "key[row].child". */
    public void setChildVisible(boolean visible, int row, String... children) {
        for (String child : children) {
            view.controlState(key + "[" + row + "]." + child).put("visible", visible);
        }
    }

    public void setChildEnable(boolean enable, int row, String... children) {
        for (String child : children) {
            view.controlState(key + "[" + row + "]." + child).put("enable", enable);
        }
    }

    /** Selects the card without a row click. */
    public void selectCard(int row) {
        super.selectRows(row);
    }

    /** Selecting a card is a click on it: the row click listeners hear the first row selected. */
    @Override
    public void selectRows(int... rows) {
        if (rows.length == 0) {
            super.selectRows(rows);
        } else {
            view.rowClick(key, rows[0]);
        }
    }
}
