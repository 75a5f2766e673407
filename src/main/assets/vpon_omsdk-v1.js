/* Bundled Open Measurement service script: used until the service script has been fetched. */
window.omidSessionEvents = window.omidSessionEvents || [];
