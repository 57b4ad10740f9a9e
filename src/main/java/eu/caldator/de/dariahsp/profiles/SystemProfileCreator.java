/*
 * Creates profiles for the system client: it wraps the credentials' user profile, marks the issuer
 * as local and maps the external roles using this creator's client name.
 */
package eu.caldator.de.dariahsp.profiles;

import eu.caldator.de.dariahsp.model.ExtendedUserProfile;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Optional;

import org.pac4j.core.context.WebContext;
import org.pac4j.core.context.session.SessionStore;
import org.pac4j.core.credentials.Credentials;
import org.pac4j.core.profile.UserProfile;
import org.pac4j.core.profile.creator.ProfileCreator;

@ToString @EqualsAndHashCode
public class SystemProfileCreator extends BaseProfileCreator implements ProfileCreator {

	public SystemProfileCreator(String clientName) {
		super(clientName);
	}

	@Override
	public Optional<UserProfile> create(Credentials credentials, WebContext context, SessionStore sessionStore) {
		if(credentials.getUserProfile() == null) return Optional.empty();
		
		ExtendedUserProfile profile = new ExtendedUserProfile(credentials.getUserProfile());
		// The issuer is fixed and does not follow the client name, which still selects the role
		// mappings.
		profile.setIssuerId("local");
		
		this.mapAndAssignRoles(profile);
		
		return Optional.ofNullable(profile);
	}

}
