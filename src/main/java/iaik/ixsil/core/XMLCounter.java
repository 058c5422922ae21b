package iaik.ixsil.core;

import java.util.Observable;

/**
 * Singleton observable that notifies its observers of XML signature transactions (8 signing,
 * 9 verification).
 */
public class XMLCounter extends Observable {

    private static XMLCounter instance = null;

    protected void trigger(int event) {
        // Without setChanged, notifyObservers would not notify anyone.
        super.setChanged();
        super.notifyObservers(Integer.valueOf(event));
    }

    public static XMLCounter getInstance() {
        if (instance == null) {
            instance = new XMLCounter();
        }
        return instance;
    }

    protected XMLCounter() {
    }
}
