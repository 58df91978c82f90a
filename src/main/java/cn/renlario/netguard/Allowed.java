/*
 * Holds a remote address and port pair; the no-argument constructor leaves the address null and
 * the port zero.
 */
package cn.renlario.netguard;

public class Allowed {
    public String raddr;
    public int rport;

    public Allowed() {
        raddr = null;
        rport = 0;
    }

    public Allowed(String raddr, int rport) {
        this.raddr = raddr;
        this.rport = rport;
    }
}
