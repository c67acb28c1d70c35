package de.syrazo.common.identifier;

/**
 * Identity of an entity, such as the caller of a request handler. Instances are handed in by the hosting server.
 *
 */
public interface EntityIdentifier {
}
