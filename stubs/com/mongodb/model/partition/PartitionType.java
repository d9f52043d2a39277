/* Stand-in for the maker's com.mongodb.model layer (not served by any registry). */
package com.mongodb.model.partition;

public enum PartitionType {
    YEAR
}
