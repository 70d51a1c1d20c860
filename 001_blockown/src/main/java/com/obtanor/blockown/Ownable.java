package com.obtanor.blockown;

import java.io.Serializable;

/**
 * A block or an entity that can have an owner. Instances key the ownership cache, so they define
 * equals and hashCode.
 */
public interface Ownable extends Serializable {
}
