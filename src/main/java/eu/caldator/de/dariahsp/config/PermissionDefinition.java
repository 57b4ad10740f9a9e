package eu.caldator.de.dariahsp.config;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A permission set with its level, granted to users whose external roles are listed for the
 * client they signed in with.
 */
@Data
public class PermissionDefinition {
	/**
	 * Upper-cased, this becomes a role on the signed-in profile.
	 */
	private String permissionSet;
	/**
	 * The profile takes the highest level among its matched sets.
	 */
	private int level;
	
	/** Client name to the external roles that grant this permission set */
	private Map<String, List<String>> roleMappings;
}
