package id.ralmelin.admin.billing

// TEMPORARY STUB
class PlayBillingManager { fun destroy() {} }
