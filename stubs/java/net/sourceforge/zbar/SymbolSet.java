/*
 * Stand-in for ZBar's Java binding net.sourceforge.zbar.SymbolSet: a small working replacement,
 * written for this project from its callers (activities/QRCameraActivity). ZBar is not served by
 * any registry; only the members the project uses are here.
 */
package net.sourceforge.zbar;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The barcodes found by one scan, in the order they were found.
 */
public class SymbolSet extends AbstractCollection<Symbol> {

    private final List<Symbol> symbols;

    SymbolSet(List<Symbol> symbols) {
        this.symbols = Collections.unmodifiableList(new ArrayList<Symbol>(symbols));
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }

    @Override
    public int size() {
        return symbols.size();
    }
}
