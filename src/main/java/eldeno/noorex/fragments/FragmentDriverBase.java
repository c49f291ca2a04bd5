/*
 * Lets a host hand an account key to per-driver fragments.
 */
package eldeno.noorex.fragments;

public interface FragmentDriverBase {

    void setDriverAccount(int accountKey);

}
