/**
 * Bolt fired by this player; only these are checked against apples.
 */
class MyBolt extends Bolt {}
