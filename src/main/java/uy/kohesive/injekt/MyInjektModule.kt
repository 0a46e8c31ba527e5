package uy.kohesive.injekt

import eu.kanade.tachiyomi.network.NetworkHelper
import uy.kohesive.injekt.api.InjektModule
import uy.kohesive.injekt.api.InjektRegistrar
import uy.kohesive.injekt.api.addSingletonFactory

/**
 * Registers the host services that extensions look up through Injekt.
 */
object MyInjektModule : InjektModule {
    /**
     * One NetworkHelper, built on first lookup, serves every source's injected network.
     */
    override fun InjektRegistrar.registerInjectables() {
        addSingletonFactory { NetworkHelper() }
    }
}
