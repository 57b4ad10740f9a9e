package eu.caldator.de.dariahsp.config;

/**
 * Security configuration held by the SAML profile creator.
 */
public class BaseSecurityConfig {
}
