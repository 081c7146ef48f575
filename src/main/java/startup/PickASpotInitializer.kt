package startup

/**
 * The pick-a-spot initializer that SyreNixProvider.initialize() registers with the EventBus.
 */
class PickASpotInitializer
