/*
 * Empty abstract base class that declares no fields or methods.
 */
package media.player;

public abstract class PlayerBase {

}
