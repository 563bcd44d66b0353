/*
 * Interface with a done check, an active setter, a phase getter and a reset.
 */
package unnamed;

public interface Pausable {
    boolean isDone();

    void setActive(boolean active);

    byte getPhase();

    void reset();
}
