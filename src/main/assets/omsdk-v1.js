/* Bundled Open Measurement service script for Velsavia's native ad sessions. */
window.omidSessionEvents = window.omidSessionEvents || [];
