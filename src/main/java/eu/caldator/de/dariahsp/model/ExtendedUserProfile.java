package eu.caldator.de.dariahsp.model;

import java.util.LinkedHashSet;
import java.util.Set;

import org.pac4j.core.profile.BasicUserProfile;
import org.pac4j.core.profile.CommonProfile;
import org.pac4j.core.profile.UserProfile;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class ExtendedUserProfile extends CommonProfile {
	private static final long serialVersionUID = 1L;

	private String issuerId;
	private Set<String> externalRoles;
	private int level;
	private boolean transientId;
	
	/**
	 * Copies the given profile. Its roles, if any, also become the external roles, so that
	 * role mapping sees them; without roles, externalRoles stays null.
	 */
	public ExtendedUserProfile(UserProfile profile) {
		super();
		this.setId(profile.getId());
		this.addAttributes(profile.getAttributes());
		// Only BasicUserProfile exposes authentication attributes, so other UserProfile types
		// arrive without them.
		if(profile instanceof BasicUserProfile) this.addAuthenticationAttributes(((BasicUserProfile) profile).getAuthenticationAttributes());
		this.addRoles(profile.getRoles());
		this.addPermissions(profile.getPermissions());
		this.setClientName(profile.getClientName());
		this.setLinkedId(profile.getLinkedId());
		this.setRemembered(profile.isRemembered());
		// A separate copy, so the external roles keep the signed-in roles even when the profile's
		// own roles change.
		if(!profile.getRoles().isEmpty()) this.externalRoles = new LinkedHashSet<String>(profile.getRoles());
	}
}
