package messaging

// The engine's answer to one method call; its replies are in results.ChannelResult.
interface CallResult
