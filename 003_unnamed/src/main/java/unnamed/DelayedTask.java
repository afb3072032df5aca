/*
 * Couples a TypedHashtable, built from a command and cache, to a PersistentStore owner; markDirty
 * delegates to the owner's testStorage.
 */
package unnamed;

public final class DelayedTask extends TypedHashtable {
	private final PersistentStore owner;
    
    public final void markDirty() {
    	owner.testStorage();
    }
	
	public DelayedTask(PersistentStore owner, String command, ResourceCache cache) {
		super(command, cache);
		this.owner = owner;
	}
}
