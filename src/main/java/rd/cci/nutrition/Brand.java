package rd.cci.nutrition;

/**
 * A brand, identified by an ID and a name.
 */
public class Brand {
	/**
	 * The ID is fixed at construction and only the name can change.
	 */
	private long id;
	private String name;
	
	public Brand (long id, String name) {
		this.id = id;
		this.name = name;
	}
	
	/** Gets the name. */
	public String getName () {
		return name;
	}
	
	/** Sets the name. */
	public void setName (String name) {
		this.name = name;
	}
	
	public long getId () {
		return id;
	}

	@Override
	public String toString () {
		// The name is the display text wherever a Brand is shown as a string.
		return this.name;
	}
}
