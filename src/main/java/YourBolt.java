/**
 * Bolt mirroring a teammate's shot; it never collides, and APPLE_HIT removes it.
 */
class YourBolt extends Bolt {}
