package es.udc.tic.rnasa.sigaim_transcriptor.client.cmc.util;

/**
 * Enum to define possible actions after the socket timeout countdown has reached its end.
 * 
 *
 */
public enum IdleStateAction {
	
	/**
	 * Constants are listed in this order, so ordinal() gives HEARTBEAT 0, CLOSE 1 and NONE 2;
	 * reordering changes those values.
	 */
	HEARTBEAT("Send a heartbeat signal to the other peer"),
	CLOSE("Close the channel when a timeout event occurs"),
	NONE("Do nothing when a timeout event occurs");
	
	/**
	 * Description of the state action.
	 */
	private final String description;	
	
	/**
	 * Enum constructor. 
	 * @param description Description of the action.
	 */
	private IdleStateAction(String description) {
		this.description = description;
	}
	
	/**
	 * Get the description of the state action.
	 * @return Description of the state action.
	 */
	public String getDescription() {
		return description;
	}
}
