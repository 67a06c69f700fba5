// Stand-in for the outside enum com.dratetro.mi.media.dto.AmaMode: which media a media indexer query covers.
package com.dratetro.mi.media.dto;

public enum AmaMode
{
	/** Only media that is not linked in place ("ama" essence). */
	NON_AMA
}
