// Stand-in for the outside class com.dratetro.mi.media.facade.amq.bus.AmqServiceProxyFactory: the project reads only its name
// (as the prefix of two system properties); the stand-in media indexer needs no message bus.
package com.dratetro.mi.media.facade.amq.bus;

public class AmqServiceProxyFactory
{
}
