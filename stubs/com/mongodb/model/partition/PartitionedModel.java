/* Stand-in for the maker's com.mongodb.model layer (not served by any registry). */
package com.mongodb.model.partition;

import common.api.APIModel;

public class PartitionedModel extends APIModel<String> {
}
